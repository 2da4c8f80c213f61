package cc.galvevo.quiz.child

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import android.os.UserManager
import android.provider.Settings

/** 系统状态读取与设备策略：无障碍、悬浮窗、电池、设备管理器/所有者、安全设置写权限。 */
object Policy {
    private fun dpm(ctx: Context) = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private fun admin(ctx: Context) = ComponentName(ctx, AdminReceiver::class.java)
    private fun a11y(ctx: Context) = ComponentName(ctx, GuardA11yService::class.java)
    private const val LAUNCHER = "cc.galvevo.quiz.child.Launcher"

    /** 本应用的无障碍服务在系统已启用列表里（"包/类" 以 ':' 分隔）。 */
    fun a11yEnabled(ctx: Context): Boolean = runCatching {
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            .split(':').any { ComponentName.unflattenFromString(it) == a11y(ctx) }
    }.getOrDefault(false)

    fun canOverlay(ctx: Context): Boolean = runCatching { Settings.canDrawOverlays(ctx) }.getOrDefault(false)

    fun batteryExempt(ctx: Context): Boolean = runCatching {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)
    }.getOrDefault(false)

    fun isAdmin(ctx: Context): Boolean = runCatching { dpm(ctx).isAdminActive(admin(ctx)) }.getOrDefault(false)

    fun isDeviceOwner(ctx: Context): Boolean = runCatching { dpm(ctx).isDeviceOwnerApp(ctx.packageName) }.getOrDefault(false)

    /** adb shell pm grant … WRITE_SECURE_SETTINGS 之后为 true */
    fun hasSecureSettings(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    /** 各项状态（ProvisionProvider 的 status JSON、主页的勾）。 */
    fun status(ctx: Context): Map<String, Boolean> = linkedMapOf(
        "a11y" to a11yEnabled(ctx), "overlay" to canOverlay(ctx), "battery" to batteryExempt(ctx),
        "admin" to isAdmin(ctx), "owner" to isDeviceOwner(ctx), "secure" to hasSecureSettings(ctx),
    )

    /** 设备所有者：防卸载、允许锁定任务、按配置禁 ADB；按配置隐藏启动器图标。 */
    fun apply(ctx: Context) {
        if (isDeviceOwner(ctx)) {
            val d = dpm(ctx); val a = admin(ctx)
            runCatching { d.setUninstallBlocked(a, ctx.packageName, true) }
            runCatching { d.setLockTaskPackages(a, arrayOf(ctx.packageName)) }
            runCatching {
                if (Prefs.lockAdb) d.addUserRestriction(a, UserManager.DISALLOW_DEBUGGING_FEATURES)
                else d.clearUserRestriction(a, UserManager.DISALLOW_DEBUGGING_FEATURES)
            }
        }
        launcherIcon(ctx, !Prefs.hideIcon)
    }

    /** 撤销 apply 设下的一切。 */
    fun release(ctx: Context) {
        if (isDeviceOwner(ctx)) {
            val d = dpm(ctx); val a = admin(ctx)
            runCatching { d.setUninstallBlocked(a, ctx.packageName, false) }
            runCatching { d.setLockTaskPackages(a, arrayOf()) }
            runCatching { d.clearUserRestriction(a, UserManager.DISALLOW_DEBUGGING_FEATURES) }
        }
        launcherIcon(ctx, true)
    }

    /** 卸载前交出设备所有者与设备管理器：系统不许卸载它们。 */
    fun giveUp(ctx: Context) {
        if (isDeviceOwner(ctx)) runCatching { dpm(ctx).clearDeviceOwnerApp(ctx.packageName) }
        runCatching { dpm(ctx).removeActiveAdmin(admin(ctx)) }
    }

    private fun launcherIcon(ctx: Context, show: Boolean) = runCatching {
        ctx.packageManager.setComponentEnabledSetting(ComponentName(ctx, LAUNCHER),
            if (show) PackageManager.COMPONENT_ENABLED_STATE_DEFAULT else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP)
    }

    /** 有 WRITE_SECURE_SETTINGS 时把本应用的无障碍服务写回系统设置；由 shell 的 apply 调用。 */
    fun healA11y(ctx: Context) {
        if (!hasSecureSettings(ctx) || a11yEnabled(ctx)) return
        runCatching {
            val cr = ctx.contentResolver
            val list = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            val me = a11y(ctx).flattenToString()
            Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, if (list.isBlank()) me else "$list:$me")
            Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        }
    }
}
