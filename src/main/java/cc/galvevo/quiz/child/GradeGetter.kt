/*
 * Supplies the current stored grade as a read function.
 */
package cc.galvevo.quiz.child

/* ----- 年级 ---------------------------------------------------------- */
internal object GradeGetter : () -> Int {
    override fun invoke() = Prefs.grade
}
