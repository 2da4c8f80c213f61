/*
 * Formats a grade number with the grade suffix, e.g. 3 becomes "3 年级".
 */
package cc.galvevo.quiz.child

internal object GradeLabel : (Int) -> String {
    override fun invoke(v: Int) = "$v 年级"
}
