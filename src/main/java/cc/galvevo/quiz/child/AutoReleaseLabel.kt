/*
 * Formats auto-release minutes; zero or a negative value shows the "never" label.
 */
package cc.galvevo.quiz.child

internal object AutoReleaseLabel : (Int) -> String {
    override fun invoke(v: Int) = if (v <= 0) "永不" else "$v 分钟"
}
