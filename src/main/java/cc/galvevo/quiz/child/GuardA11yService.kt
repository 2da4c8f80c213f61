package cc.galvevo.quiz.child

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** 无障碍守护：报告前台应用；有题待答或锁屏时别的应用跑到前台，就把答题拉回来。 */
class GuardA11yService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        Prefs.init(this)
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        if (pkg == packageName) return      // 自己的答题页/悬浮层不算
        Rules.onForeground(pkg)
        if (Quiz.pending() || Prefs.locked || Rules.lockReason() != null) GuardService.kick(this)
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    companion object {
        /** 服务已连接时非空 */
        @Volatile var instance: GuardA11yService? = null
    }
}
