/*
 * Raises auto-release minutes by 5 below 10, otherwise by 10, e.g. 5→10→20.
 */
package cc.galvevo.quiz.child

internal object AutoReleaseUp : () -> Unit {
    override fun invoke() {
        Prefs.autoReleaseMin = Prefs.autoReleaseMin + (if (Prefs.autoReleaseMin < 10) 5 else 10)
    }
}
