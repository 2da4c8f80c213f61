/*
 * Supplies the current stored interval minutes as a read function.
 */
package cc.galvevo.quiz.child

/* ----- 间隔 ---------------------------------------------------------- */
internal object IntervalMinGetter : () -> Int {
    override fun invoke() = Prefs.intervalMin
}
