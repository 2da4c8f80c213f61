/*
 * Lowers auto-release minutes by 10 while above 10, otherwise by 5, e.g. 20→10→5.
 */
package cc.galvevo.quiz.child

internal object AutoReleaseDown : () -> Unit {
    override fun invoke() {
        Prefs.autoReleaseMin = if (Prefs.autoReleaseMin > 10) Prefs.autoReleaseMin - 10 else Prefs.autoReleaseMin - 5
    }
}
