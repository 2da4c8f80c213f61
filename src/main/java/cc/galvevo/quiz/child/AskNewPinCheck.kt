/*
 * Checks a second PIN entry against the first; a mismatch returns false and changes nothing, while
 * a match saves the PIN and then hands control onward.
 */
package cc.galvevo.quiz.child

/**
 * 输入新 PIN 后要求再次确认。二次不一致 -> 返回 false；
 * 一致 -> 存盘并解锁 10 分钟，随后执行 done（无 done 时打开面板）。
 */
internal class AskNewPinCheck(private val first: String, private val activity: MainActivity, private val done: (() -> Unit)?) : (String) -> Boolean {
    override fun invoke(pin: String): Boolean {
        if (pin != first) return false
        Prefs.setPin(pin)
        Prefs.localDirty = true
        // Admin access lasts 10 * 60 * 1000 = 600,000 ms from now.
        Prefs.adminUntil = System.currentTimeMillis() + 10 * 60 * 1000L
        activity.closePad()
        if (done != null) done.invoke() else activity.openPanel()
        return true
    }
}
