/*
 * Lowers interval minutes by 5 while above 5, otherwise by 1, e.g. 10→5→4.
 */
package cc.galvevo.quiz.child

internal object IntervalDown : () -> Unit {
    override fun invoke() {
        Prefs.intervalMin = if (Prefs.intervalMin > 5) Prefs.intervalMin - 5 else Prefs.intervalMin - 1
    }
}
