/*
 * Formats interval minutes as the number followed by the minutes suffix.
 */
package cc.galvevo.quiz.child

internal object IntervalLabel : (Int) -> String {
    override fun invoke(v: Int) = "$v 分钟"
}
