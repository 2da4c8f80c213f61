/*
 * Supplies the current stored auto-release minutes as a read function.
 */
package cc.galvevo.quiz.child

/* ----- 自动放行 ------------------------------------------------------ */
internal object AutoReleaseGetter : () -> Int {
    override fun invoke() = Prefs.autoReleaseMin
}
