/*
 * Handles the result broadcast from a PackageInstaller session and records how an update ended in
 * Prefs. When the system asks for confirmation, it opens the installer screen. A cancel or failure
 * is written to updState only when updCode is positive. Success changes nothing.
 */
package cc.galvevo.quiz.child

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** 静默安装的结果回调（成功时不处理） */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status reads as -1. With updCode > 0, that falls into the failure branch as
        // error code -1.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 系统要求用户确认：拉起系统安装页
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // NEW_TASK is needed because the activity is started from a receiver context.
            // runCatching swallows any failure to start it.
            confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { ctx.startActivity(confirm) }
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            // 用户取消了安装
            if (Prefs.updCode > 0) {
                Prefs.updState = "cancelled"
            }
        } else if (Prefs.updCode > 0 && status != PackageInstaller.STATUS_SUCCESS) {
            Prefs.updState = "failed"
            // The system message, or an error-code text when there is none, is cut to 80
            // characters.
            Prefs.updMsg = (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                ?: "错误码 $status").take(80)
        }
    }
}
