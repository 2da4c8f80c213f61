/*
 * Increments the stored grade by one; no bound is applied here.
 */
package cc.galvevo.quiz.child

internal object GradeUp : () -> Unit {
    override fun invoke() {
        Prefs.grade = Prefs.grade + 1
    }
}
