/*
 * Keeps a single full-screen QuizView window above other apps. show adds the view with the
 * caller's window type and, only on success, records the manager, view and params and pauses
 * media; while a view exists, show just reasserts. reassert removes and re-adds the same view to
 * bring it to the top, throttled and skipped for accessibility overlays. hide removes the view and
 * releases audio focus, and showing and type reflect this shared state.
 */
package cc.galvevo.quiz.child

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.SystemClock
import android.view.WindowManager

/** 持有答题悬浮层,按需 添加/移除/重申。窗口类型由调用方决定。 */
object Overlay {
    private var wm: WindowManager? = null
    private var view: QuizView? = null
    private var lp: WindowManager.LayoutParams? = null
    /**
     * Zero means no window is shown; it is set only after addView succeeds and reset by hide.
     */
    @Volatile var type: Int = 0
        private set

    /** 当前是否用的 AccessibilityOverlay 窗口。 */
    val isAccessibilityOverlay: Boolean get() = type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
    /**
     * Uptime of the last reassert attempt, used for the 500 ms throttle.
     */
    private var lastReassert = 0L
    val showing: Boolean get() = view != null

    private fun makeLp(type: Int) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        type,
        // 全屏、常亮、硬件加速;不设 NOT_FOCUSABLE,窗口可获得焦点。
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        PixelFormat.OPAQUE
    ).apply {
        if (Build.VERSION.SDK_INT >= 28) {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    fun show(ctx: Context, type: Int): Boolean {
        if (view != null) { reassert(); return true } // 已在显示,重申置顶即可
        val w = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The view's finish callback hides the overlay.
        val qv = QuizView(ctx) { hide() }
        qv.onFocusLost = { reassert() } // 失焦时重新置顶
        val l = makeLp(type)
        return try {
            w.addView(qv, l)
            view = qv; wm = w; lp = l; this.type = type
            // 窗口加好后暂停后台音乐
            Media.pause(ctx)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 把答题遮罩重新 remove+add 一次到窗口最顶。500ms 内只做一次。 */
    fun reassert() {
        // AccessibilityOverlay 窗口不重新添加。
        if (isAccessibilityOverlay) return
        val now = SystemClock.uptimeMillis()
        // Example: calls at 1000 and 1300 ms, so the second returns; one at 1600 proceeds. The
        // timestamp updates even when no view exists.
        if (now - lastReassert < 500) return
        lastReassert = now
        val v = view ?: return
        val w = wm ?: return
        val l = lp ?: return
        try {
            w.removeViewImmediate(v)
            w.addView(v, l)
        } catch (e: Throwable) {
            // If re-adding fails, view is dropped so showing becomes false, while wm, lp and type
            // stay set.
            view = null
        }
    }

    fun hide() {
        val v = view ?: return
        // Clearing view first makes any reassert triggered during removal return early.
        view = null; type = 0
        try { wm?.removeViewImmediate(v) } catch (_: Throwable) {}
        // Runs whenever a view was present, even if removal threw.
        Media.release()
    }
}
