/*
 * Raises interval minutes by 1 below 5, otherwise by 5, e.g. 4→5→10.
 */
package cc.galvevo.quiz.child

internal object IntervalUp : () -> Unit {
    override fun invoke() {
        Prefs.intervalMin = if (Prefs.intervalMin >= 5) Prefs.intervalMin + 5 else Prefs.intervalMin + 1
    }
}
