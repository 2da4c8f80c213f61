/*
 * A full-screen activity that can show over the lock screen and displays the quiz until Quiz
 * reports nothing pending. Losing focus, leaving or stopping with questions pending kicks
 * GuardService to bring the page back. onResume hides the system bars, starts lock-task mode when
 * the app is device owner, and pauses other media. done is the only exit and undoes lock task and
 * releases media before finishing.
 */
package cc.galvevo.quiz.child

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

class QuizActivity : Activity() {
    /**
     * Records whether startLockTask succeeded, so done only stops a lock task started here and
     * onResume never starts it twice.
     */
    private var locked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefs must be initialised before Quiz.pending reads it. An empty queue finishes the
        // activity at once.
        Prefs.init(this)
        if (!Quiz.pending()) { finish(); return }
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The view's callback calls done when the round ends.
        setContentView(QuizView(this) { done() }.apply {
            onFocusLost = {
                if (!isFinishing && Quiz.pending()) GuardService.kick(this@QuizActivity)   // 失焦时唤守护服务拉回答题页
            }
        })
    }

    override fun onResume() {
        super.onResume(); visible = true
        // Checked on every resume, because the round can finish while the page is in the
        // background.
        if (!Quiz.pending()) { done(); return }
        hideBars()
        // 设备所有者时锁定任务，防止切走
        if (!locked && Policy.isDeviceOwner(this)) {
            // A failure is ignored, and the page then works without lock task.
            try { startLockTask(); locked = true } catch (e: Throwable) {}
        }
        Media.pause(this)   // 暂停其他媒体播放
    }

    override fun onPause() { super.onPause(); visible = false }

    // 离开答题页时唤守护服务拉回
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (!isFinishing && Quiz.pending()) GuardService.kick(this)
    }

    // 停止时若仍有待答题则唤守护服务
    override fun onStop() {
        super.onStop()
        if (!isFinishing && Quiz.pending()) GuardService.kick(this)
    }

    /**
     * Hiding again on focus gain restores the immersive bars after another window briefly takes
     * focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) hideBars() }

    fun done() {
        if (locked) { try { stopLockTask() } catch (e: Throwable) {}; locked = false }
        Media.release()
        finish()
    }

    // 沉浸式粘性隐藏系统栏
    private fun hideBars() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val a = window.attributes
            a.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = a   // 允许内容延伸到刘海区
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { /* 屏蔽返回，必须答完 */ }

    companion object {
        @Volatile var visible = false   // 答题页是否在前台
    }
}
