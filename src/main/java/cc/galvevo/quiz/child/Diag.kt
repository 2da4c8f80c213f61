/*
 * Builds a JSON snapshot of the device, this app's install and component state, permission grants,
 * app-op modes, special access, accessibility, global settings, runtime status, home launchers and
 * filtered system properties, and posts it to the server from a background thread. collect
 * assembles the sections, and most probes run through safe, so a failing one leaves an error
 * string under its key instead of aborting the snapshot. uploadAsync calls collect, reduces the
 * stable sections to a hash with keyHash, and sends only when forced, when the hash differs from
 * the stored one, or when the periodic interval has passed. The busy flag keeps a second upload
 * from starting while one runs, and Prefs.diagHash and Prefs.diagAt change only after the request
 * returns without throwing.
 */
package cc.galvevo.quiz.child

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.app.job.JobScheduler
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import org.json.JSONObject

// 设备诊断：采集系统差异/权限/状态并上报。
// 变化/定期 throttle（6h），省流量。
object Diag {
    /**
     * uploadAsync sends a "periodic" report once this much wall-clock time has passed since
     * Prefs.diagAt, even when the hash is unchanged.
     */
    private const val PERIODIC_MS = 6 * 3_600_000L

    @Volatile private var busy = false

    // 只收ROM厂商/产品/硬件/系统行为类属性，黑名单过滤唯一id（不上传）。
    private val PROP_KEY = Regex("^(ro\\.(product|build|vendor|board|hardware|hisense|hmct|tcl|skyworth|coocaa|mitv|miui|config)[^ ]*|persist\\.sys\\.[^ ]*(boot|launcher|app|white|start)[^ ]*|[^ ]*(hisense|hmct|vidaa|vision)[^ ]*)$")
    /**
     * Applied with containsMatchIn, so a key is dropped if any fragment appears anywhere in it,
     * case-insensitively, even after PROP_KEY accepted it; "sn$" drops only keys ending in sn.
     */
    private val PROP_SKIP = Regex("serial|mac|imei|meid|sn$|uuid|wifi|bt\\.|bluetooth|token|key", RegexOption.IGNORE_CASE)

    /**
     * A null result is stored as JSONObject.NULL so the key is still present, and any throwable
     * becomes "ERR:" plus its simple class name, e.g. "ERR:SecurityException".
     */
    private fun JSONObject.safe(k: String, f: () -> Any?) {
        put(k, runCatching { f() ?: JSONObject.NULL }.getOrElse { "ERR:" + it.javaClass.simpleName })
    }

    // ---- collect ----
    fun collect(ctx: Context): JSONObject = JSONObject().apply {
        // Sections are filled in this order, each into its own object.
        put("device", device(ctx))
        put("app", app(ctx))
        put("perms", perms(ctx))
        put("appops", appops(ctx))
        put("special", special(ctx))
        put("a11y", a11y(ctx))
        put("settings", settings(ctx))
        put("runtime", runtime(ctx))
        put("launcher", launcher(ctx))
        // Takes no Context because it reads properties by running the getprop command.
        put("props", props())
    }

    private fun device(ctx: Context) = JSONObject().apply {
        safe("manufacturer") { Build.MANUFACTURER }; safe("brand") { Build.BRAND }
        safe("model") { Build.MODEL }; safe("product") { Build.PRODUCT }; safe("device") { Build.DEVICE }
        safe("board") { Build.BOARD }; safe("hardware") { Build.HARDWARE }
        safe("market") { DeviceName.market(ctx) }
        safe("sdk") { Build.VERSION.SDK_INT }; safe("release") { Build.VERSION.RELEASE }
        safe("incremental") { Build.VERSION.INCREMENTAL }; safe("display") { Build.DISPLAY }
        safe("fingerprint") { Build.FINGERPRINT }; safe("securityPatch") { Build.VERSION.SECURITY_PATCH }
        safe("abis") { Build.SUPPORTED_ABIS.joinToString(",") }
        safe("tv") { ctx.packageManager.hasSystemFeature("android.software.leanback") }
        safe("touch") { ctx.packageManager.hasSystemFeature("android.hardware.touchscreen") }
        // totalMem is in bytes, so dividing by 1048576 gives whole MiB, e.g. 2147483648 becomes
        // 2048.
        safe("ramMb") { ActivityManager.MemoryInfo().also { (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it) }.let { it.totalMem / 1048576 } }
        safe("lowRam") { (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice }
        // Formatted as width x height @ dpi, e.g. "1920x1080@320".
        safe("screen") { ctx.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels}@${it.densityDpi}" } }
        safe("locale") { Locale.getDefault().toString() }
        safe("tz") { TimeZone.getDefault().id }
    }

    /**
     * GET_PERMISSIONS fills requestedPermissions and requestedPermissionsFlags for perms; app
     * calls this afresh for each install-time field rather than caching it.
     */
    private fun pkgInfo(ctx: Context): PackageInfo =
        ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)

    private fun app(ctx: Context) = JSONObject().apply {
        safe("versionName") { BuildConfig.VERSION_NAME }; safe("versionCode") { BuildConfig.VERSION_CODE }
        safe("targetSdk") { ctx.applicationInfo.targetSdkVersion }
        // From API 30 the installer comes from getInstallSourceInfo, before that from
        // getInstallerPackageName; a null installer is stored as JSON null.
        safe("installer") { if (Build.VERSION.SDK_INT >= 30) ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName else ctx.packageManager.getInstallerPackageName(ctx.packageName) }
        safe("firstInstall") { pkgInfo(ctx).firstInstallTime }; safe("lastUpdate") { pkgInfo(ctx).lastUpdateTime }
        safe("deviceOwner") { Policy.isDeviceOwner(ctx) }; safe("deviceAdmin") { Policy.isAdmin(ctx) }
        safe("lockTaskPermitted") { (ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).isLockTaskPermitted(ctx.packageName) }
        put("components", JSONObject().apply {
            // Each component's raw enabled-state integer (0 default, 1 enabled, 2 disabled) is
            // stored under its simple class name.
            listOf(BootReceiver::class.java, GuardService::class.java, GuardA11yService::class.java, KeepAliveJob::class.java, MainActivity::class.java).forEach { c ->
                safe(c.simpleName) { ctx.packageManager.getComponentEnabledSetting(ComponentName(ctx, c)) }
            }
        })
        // With flags 0 a disabled receiver does not resolve, so this count drops when the boot
        // receiver is switched off.
        safe("bootReceivers") { ctx.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName), 0).size }
    }

    private fun perms(ctx: Context) = JSONObject().apply {
        // If package info can't be read or nothing is requested, the section stays an empty
        // object.
        val pi = runCatching { pkgInfo(ctx) }.getOrNull() ?: return@apply
        val names = pi.requestedPermissions ?: return@apply
        val flags = pi.requestedPermissionsFlags
        for (i in names.indices) {
            // Keys are the last dotted segment, so two permissions ending in the same segment
            // share a key and the later one wins.
            val short = names[i].substringAfterLast('.')
            safe(short) {
                // 系统不认识的权限 → getPermissionInfo 抛，记 n/a
                val known = runCatching { ctx.packageManager.getPermissionInfo(names[i], 0) }.isSuccess
                // A known permission counts as granted if the GRANTED bit is set at index i or
                // checkSelfPermission agrees; the size check covers a flags array shorter than
                // names.
                if (!known) "n/a" else (flags != null && i < flags.size && (flags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) ||
                    ctx.checkSelfPermission(names[i]) == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    private fun appops(ctx: Context) = JSONObject().apply {
        // If the service is missing, the cast yields null and the section stays empty.
        val aom = ctx.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return@apply
        val uid = ctx.applicationInfo.uid
        val ops = listOf("android:system_alert_window", "android:request_install_packages",
            "android:run_in_background", "android:run_any_in_background", "android:start_foreground",
            "android:get_usage_stats", "android:post_notification", "android:camera",
            "android:write_settings", "android:schedule_exact_alarm", "android:auto_revoke_permissions_if_unused",
            "android:system_exempt_from_power_restrictions", "android:activate_vpn",
            "android:project_media", "android:picture_in_picture")
        for (op in ops) {
            safe(op.removePrefix("android:")) {
                runCatching {
                    // Both calls return a mode integer instead of throwing SecurityException; the
                    // unsafe variant is used from API 29.
                    if (Build.VERSION.SDK_INT >= 29) aom.unsafeCheckOpNoThrow(op, uid, ctx.packageName)
                    else @Suppress("DEPRECATION") aom.checkOpNoThrow(op, uid, ctx.packageName)
                }
                    // 系统未知的 op 抛 IllegalArgumentException → n/a
                    .fold(onSuccess = { when (it) {
                        // Known modes become words and any other value keeps its number, e.g. 7
                        // becomes "mode7"; a failure other than IllegalArgumentException is
                        // rethrown into safe and recorded as "ERR:".
                        AppOpsManager.MODE_ALLOWED -> "allowed"; AppOpsManager.MODE_IGNORED -> "ignored"
                        AppOpsManager.MODE_ERRORED -> "errored"; AppOpsManager.MODE_DEFAULT -> "default"
                        AppOpsManager.MODE_FOREGROUND -> "foreground"; else -> "mode$it"
                    } }, onFailure = { if (it is IllegalArgumentException) "n/a" else throw it })
            }
        }
    }

    private fun special(ctx: Context) = JSONObject().apply {
        // These casts sit outside safe and are shared by the probes below.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        safe("overlay") { Policy.canOverlay(ctx) }
        // Before API 26 there is no per-app install grant, so true is reported; exactAlarm and
        // backgroundRestricted below use the same version fallbacks.
        safe("installUnknown") { if (Build.VERSION.SDK_INT >= 26) ctx.packageManager.canRequestPackageInstalls() else true }
        safe("batteryExempt") { pm.isIgnoringBatteryOptimizations(ctx.packageName) }
        safe("notifications") { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled() }
        safe("exactAlarm") { if (Build.VERSION.SDK_INT >= 31) (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms() else true }
        safe("backgroundRestricted") { if (Build.VERSION.SDK_INT >= 28) am.isBackgroundRestricted else false }
        // Below API 28 null is stored, which safe writes as JSON null.
        safe("standbyBucket") { if (Build.VERSION.SDK_INT >= 28) (ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).appStandbyBucket else null }
        safe("secureSettings") { Policy.hasSecureSettings(ctx) }
        safe("writeSettings") { Settings.System.canWrite(ctx) }
        safe("powerSave") { pm.isPowerSaveMode }
        safe("deviceIdle") { pm.isDeviceIdleMode }
        safe("interactive") { pm.isInteractive }
        // TTS 状态
        safe("ttsReady") { Speech.ready }
        safe("ttsChinese") { Speech.chinese }
        // 彩色 emoji 是否可用
        safe("colorEmoji") { Pics.ok }
    }

    private fun a11y(ctx: Context) = JSONObject().apply {
        safe("enabled") { Policy.a11yEnabled(ctx) }
        // enabled comes from Policy and bound from the service's static instance, so the two can
        // disagree.
        safe("bound") { GuardA11yService.instance != null }
        safe("accessibilityEnabled") { Settings.Secure.getInt(ctx.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, -1) }
        // 只留服务所在包名，去重
        safe("services") {
            // The setting is colon-separated package/class entries; "a.b/.X:a.b/.Y:c.d/.Z" yields
            // "a.b,c.d", and a null setting yields an empty string.
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                .orEmpty().split(':').filter { it.isNotBlank() }.map { it.substringBefore('/') }.distinct().joinToString(",")
        }
    }

    private fun settings(ctx: Context) = JSONObject().apply {
        val cr = ctx.contentResolver
        // The -1 default marks a setting that is absent, distinct from 0 for off.
        safe("adb") { Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, -1) }
        safe("adbWifi") { Settings.Global.getInt(cr, "adb_wifi_enabled", -1) }
        safe("devOptions") { Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1) }
        // BOOT_COUNT exists from API 24; earlier releases report null.
        safe("bootCount") { if (Build.VERSION.SDK_INT >= 24) Settings.Global.getInt(cr, Settings.Global.BOOT_COUNT, -1) else null }
        safe("autoTime") { Settings.Global.getInt(cr, Settings.Global.AUTO_TIME, -1) }
        safe("stayOn") { Settings.Global.getInt(cr, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, -1) }
        safe("unknownSourcesLegacy") { Settings.Secure.getInt(cr, Settings.Secure.INSTALL_NON_MARKET_APPS, -1) }
    }

    private fun runtime(ctx: Context) = JSONObject().apply {
        // Read once so both minute values use the same instant; e.g. 7260000 ms gives 121 minutes.
        val up = SystemClock.elapsedRealtime()
        safe("uptimeMin") { up / 60000 }
        safe("processMin") { (up - App.startedAt) / 60000 }
        safe("guardRunning") { GuardService.instance != null }
        // Reports whether KeepAliveJob is still scheduled.
        safe("keepAliveJob") { (ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(KeepAliveJob.ID) != null }
        safe("bootAt") { Prefs.bootAt }; safe("bootAction") { Prefs.bootAction }
        safe("bound") { Prefs.bound }; safe("enabled") { Prefs.enabled }; safe("locked") { Prefs.locked }
        safe("queue") { Prefs.queue }
        safe("network") {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network gives null capabilities and "none"; a network with several
            // transports reports the first match in the order ethernet, wifi, cellular.
            cm.getNetworkCapabilities(cm.activeNetwork)?.let { nc ->
                when { nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    else -> "other" }
            } ?: "none"
        }
    }

    private fun launcher(ctx: Context) = JSONObject().apply {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        safe("default") { ctx.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName }
        safe("candidates") {
            // Every activity handling the home intent is listed by package, with repeats removed.
            ctx.packageManager.queryIntentActivities(home, 0).map { it.activityInfo.packageName }.distinct().joinToString(",")
        }
        safe("leanbackHome") {
            // Counts leanback launcher activities across all installed packages, not only this
            // one.
            ctx.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0).size
        }
    }

    private fun props(): JSONObject = JSONObject().apply {
        runCatching {
            // getprop prints lines like "[key]: [value]", which the regex splits into key and
            // value.
            val p = Runtime.getRuntime().exec(arrayOf("getprop"))
            try {
                // At most 200 matching properties are kept and each value is cut to 120
                // characters; useLines closes the reader and finally ends the process.
                p.inputStream.bufferedReader().useLines { seq ->
                    seq.mapNotNull { Regex("^\\[([^\\]]+)]: \\[(.*)]$").find(it) }
                        .map { it.groupValues[1] to it.groupValues[2] }
                        .filter { PROP_KEY.matches(it.first) && !PROP_SKIP.containsMatchIn(it.first) }
                        .take(200).forEach { put(it.first, it.second.take(120)) }
                }
            } finally { p.destroy() }
        }.onFailure { put("_err", it.javaClass.simpleName) }
    }

    // ---- 关键哈希（变化触发器用）----
    fun keyHash(d: JSONObject): String {
        // A missing section hashes as an empty string; special is filtered on a copy because
        // removing keys from the original would also strip them from the uploaded snapshot.
        fun h(k: String) = d.optJSONObject(k)?.let {
            // interactive and deviceIdle flip with screen and doze state, so they are left out to
            // keep those flips from counting as a change.
            if (k == "special") JSONObject(it.toString()).apply { remove("interactive"); remove("deviceIdle") }.toString() else it.toString()
        } ?: ""
        // Only these five sections feed the hash, so changes in device, app, settings, runtime or
        // props alone never trigger a "change" send.
        return (listOf("perms", "appops", "special", "a11y", "launcher").joinToString("|") { h(it) }).hashCode().toString()
    }

    // ---- 上传（强制/变化/周期到 才发）----
    fun uploadAsync(ctx: Context, reason: String, force: Boolean = false) {
        // Nothing runs unless Prefs.bound is true, and a call made while an upload is running is
        // dropped, even with force.
        if (busy || !Prefs.bound) return
        busy = true
        // The worker holds only the application context, so a caller's Activity is not retained.
        val app = ctx.applicationContext
        thread(name = "diag") {
            runCatching {
                val d = collect(app)
                val hash = keyHash(d)
                val due = System.currentTimeMillis() - Prefs.diagAt > PERIODIC_MS
                // Example: reason "boot", unchanged hash and diagAt seven hours ago gives
                // "periodic"; a changed hash on a "periodic" call is relabelled "change".
                val send = when {
                    force -> reason
                    hash != Prefs.diagHash -> if (reason == "periodic") "change" else reason
                    due -> "periodic"
                    else -> null
                }
                if (send != null) {
                    val body = JSONObject().put("reason", send).put("diag", d)
                    Net.request("POST", "/api/device/diag", body, 20000)
                    // If collect or the request throws, runCatching swallows it and neither value
                    // is stored, so the next call tries again.
                    Prefs.diagHash = hash
                    Prefs.diagAt = System.currentTimeMillis()
                }
            }
            // Outside runCatching, so busy is cleared even when collection or the upload fails.
            busy = false
        }
    }
}
