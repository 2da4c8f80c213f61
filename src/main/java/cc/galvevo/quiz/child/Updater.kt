/*
 * Keeps the child app updated by itself. checkAsync (or force) starts a background thread that
 * asks the server for the latest child versionCode, downloads a newer APK into filesDir, and
 * records progress in Prefs (updCode, updName, updState, updMsg). Installing is a separate step:
 * canPrompt requires a newer stored code, the file on disk, no pending quiz or lock, a lit screen
 * and a 30-minute gap, and only then does prompt hand the file to PackageInstaller. state compares
 * the stored code with the installed version and wipes stale data once the update is on the
 * device.
 */
package cc.galvevo.quiz.child

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.PowerManager
import java.io.File
import kotlin.concurrent.thread

/**
 * 儿童端自更新：从服务端拉取最新版 APK，并唤起系统安装界面。
 *
 * 检测到新版后在后台自动下载（不打断），适合提示时再把系统安装确认页拉起来等孩子点一下确认。
 */
object Updater {

    /** 上次"自动"请求安装确认的时刻，用于冷却，避免连续拉起打扰。 */
    private var lastPrompt = 0L
    /** 两次自动唤起安装确认之间的最短间隔。 */
    private const val PROMPT_GAP = 30 * 60_000L
    /** 单次检查最快间隔，避免各入口同时触发 / 反复下载解析同一份 APK。 */
    private var lastCheck = 0L
    /**
     * Set before each worker thread starts and cleared in its finally, so checkAsync and
     * installPending both return early while a check or an install prompt is running.
     */
    @Volatile private var busy = false

    /** 最近刚唤起过安装确认，视为正在安装更新。 */
    val installing: Boolean
        get() = System.currentTimeMillis() - lastPrompt < 3 * 60_000L

    /** 忽略检查与提示的冷却，立即重新检查更新。 */
    fun force(ctx: Context) {
        // Zeroing both timestamps lets checkAsync pass its 30-minute check and canPrompt pass its
        // gap at once, though a running worker still blocks the new check.
        lastCheck = 0L
        lastPrompt = 0L
        checkAsync(ctx)
    }

    /** 请求系统卸载本应用，结果由 InstallReceiver 接收；失败则忽略。 */
    fun selfUninstall(ctx: Context) {
        runCatching {
            val installer = ctx.packageManager.packageInstaller
            val intent = Intent(ctx, InstallReceiver::class.java).setPackage(ctx.packageName)
            // Request code 11 differs from the 9 used for the install commit, so the two
            // broadcasts stay separate PendingIntents; FLAG_MUTABLE on S and later lets the system
            // add its result extras.
            installer.uninstall(ctx.packageName, PendingIntent.getBroadcast(ctx, 11, intent,
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                    PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
        }
    }

    /** 启动 / 定时调用：后台查版本并下载，下好且合适时再唤起安装确认。 */
    fun checkAsync(ctx: Context) {
        if (busy) return
        val now = System.currentTimeMillis()
        // A call 10 minutes after the last one returns without work; lastCheck is set before the
        // thread runs, so a failed check also waits the full 30 minutes.
        if (now - lastCheck < 30 * 60_000L) return
        lastCheck = now
        busy = true
        val app = ctx.applicationContext
        thread(name = "updater") {
            try {
                check(app)
            } catch (_: Throwable) {
                // 下载若在半途失败，把「下载中」的旧状态清掉
                if (Prefs.updState == "downloading") Prefs.updState = ""
            } finally { busy = false }
        }
    }

    /** 在孩子主动回到 App 时调用：若已下好且合规，此刻再把系统确认页拉起来。 */
    fun installPending(ctx: Context) {
        if (busy) return
        if (!canPrompt(ctx)) return
        busy = true
        val app = ctx.applicationContext
        thread(name = "installer") {
            try { prompt(app) } finally { busy = false }
        }
    }

    /** 当前守护进程的版本号（versionCode），从已安装包读取，最准。 */
    fun ownVersion(ctx: Context): Long = runCatching {
        @Suppress("DEPRECATION")
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // Falls back to 0 on any failure, which makes every server versionCode above 0 look newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()
    }.getOrDefault(0L)

    /**
     * 当前的系统更新状态（供孩子端展示）：空闲 / "downloading" 下载中 / "ready" 待确认 / "failed" 失败。
     */
    fun state(ctx: Context): String {
        // Example: updCode 12 with installed 11 returns the stored state; with installed 12 the
        // stored data is cleared and "" is returned.
        if (Prefs.updCode > ownVersion(ctx)) return Prefs.updState
        if (Prefs.updCode > 0) clear(ctx)        // 已装上新版，清掉陈旧状态
        return ""
    }

    private fun apkFile(ctx: Context) = File(ctx.filesDir, "update.apk")

    private fun clear(ctx: Context) {
        apkFile(ctx).delete()
        Prefs.updCode = 0L
        Prefs.updName = ""
        Prefs.updState = ""
        Prefs.updMsg = ""
    }

    /**
     * 拉取版本；有新版则下载 APK，合适时唤起系统安装确认页。
     */
    fun check(ctx: Context) {
        // A response without a "child" object returns quietly; exceptions from Net.request go up
        // to checkAsync's catch.
        val info = Net.request("GET", "/api/app/version").optJSONObject("child") ?: return
        val code = info.optLong("versionCode", 0L)
        if (code <= ownVersion(ctx)) {
            // 服务端已无更新的版本：清掉本地下过却尚未装上的安装包。
            if (Prefs.updCode > 0) clear(ctx)
            return
        }

        val path = info.optString("path")
        val url = info.optString("url")
        if (path.isBlank() && url.isBlank()) return

        val f = apkFile(ctx)
        // The same code with the file already present skips the download and goes straight to the
        // prompt check.
        if (Prefs.updCode != code || !f.exists()) {
            Prefs.updState = "downloading"       // 下载期间把进度暴露给孩子端健康页
            Prefs.updName = info.optString("versionName")
            // 优先走 url 直连；失败时回落到 path。
            val b = if (url.isNotBlank()) {
                // If the url download fails, path is tried; with no path, the url error is
                // rethrown.
                runCatching { Net.downloadBytes(url) }
                    .getOrElse { if (path.isNotBlank()) Net.downloadBytes(path) else throw it }
            } else Net.downloadBytes(path)
            // Under 10,000 bytes, updCode stays unchanged, so the next check downloads again.
            if (b.size < 10_000) { Prefs.updState = ""; return }   // 拿到的不像个安装包：丢弃重来
            val tmp = File(ctx.filesDir, "update.apk.tmp")
            // Writing to a temp file first keeps a partial write from ever being named update.apk.
            tmp.writeBytes(b)
            tmp.renameTo(f)
            Prefs.updCode = code
            Prefs.updState = "ready"
        }

        if (canPrompt(ctx)) prompt(ctx)
    }

    /** 是不是此刻**可以**弹出安装确认页。 */
    private fun canPrompt(ctx: Context): Boolean {
        if (Prefs.updCode <= ownVersion(ctx)) return false
        if (!apkFile(ctx).exists()) return false
        // 守约不打断：正在做题 / 奖励加锁 / 不在亮屏时不弹
        if (Quiz.pending() || Prefs.locked) return false
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!pm.isInteractive) return false
        return System.currentTimeMillis() - lastPrompt >= PROMPT_GAP
    }

    fun prompt(ctx: Context) {
        // Set before installing, so even a failure starts the 30-minute gap and makes installing
        // true for three minutes.
        lastPrompt = System.currentTimeMillis()
        try {
            Prefs.updState = "ready"
            install(ctx, apkFile(ctx))
        } catch (t: Throwable) {
            Prefs.updState = "failed"
            // Stores at most 80 characters of the failure message.
            Prefs.updMsg = (t.message ?: "未知原因").take(80)
        }
    }

    /**
     * 把 APK 提交给 PackageInstaller，由系统弹出安装确认对话框。
     */
    private fun install(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Limits the session to this app's own package.
        params.setAppPackageName(ctx.packageName)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                // Writes the whole file under the name "apk"; any failure abandons the session
                // before the error is rethrown.
                session.openWrite("apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
            } catch (t: Throwable) { session.abandon(); throw t }
            val intent = Intent(ctx, InstallReceiver::class.java).setPackage(ctx.packageName)
            val pi = PendingIntent.getBroadcast(ctx, 9, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))
            // Returns once the session is committed; the system shows the confirmation, and the
            // result goes to InstallReceiver.
            session.commit(pi.intentSender)
        }
    }
}
