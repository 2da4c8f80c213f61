/*
 * Builds a "name mark" label; a key missing from states, or mapped to false, gets ✗, so only an
 * explicit true gets ✓.
 */
package cc.galvevo.quiz.child

/** 状态标签：「名称 ✓/✗」，状态从 states 取。 */
internal class MarkLabel(private val states: Map<String, Boolean>) : (Pair<String, String>) -> CharSequence {
    override fun invoke(it: Pair<String, String>): CharSequence {
        val (n, key) = it
        return "$n ${if (states[key] == true) "✓" else "✗"}"
    }
}
