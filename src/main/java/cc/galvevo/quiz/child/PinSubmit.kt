/*
 * Wraps a PIN submit callback so that a successful submit closes the pad only when the pad's tag
 * still equals this title.
 */
package cc.galvevo.quiz.child

internal class PinSubmit(private val onSubmit: (String) -> Boolean, private val activity: MainActivity, private val title: String) : (String) -> Boolean {
    override fun invoke(p: String): Boolean {
        val ok = onSubmit(p)
        // 只有「当前仍停在本弹层」时才收起；onSubmit 可能已自己关弹层并打开
        // 下一层，盲关会把下一层误关。
        if (ok && activity.pad?.tag == title) activity.closePad()
        // A false result leaves the pad open for another try.
        return ok
    }
}
