package cc.galvevo.quiz.child

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 开机 / 升级后拉起守护，并记下开机时间与动作（诊断用）。 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        Prefs.init(ctx)
        Prefs.bootAt = System.currentTimeMillis()
        Prefs.bootAction = intent.action ?: ""
        GuardService.start(ctx)
    }
}
