package cc.galvevo.quiz.child

internal object QuestionsLabel : (Int) -> String {
    /**
     * Renders e.g. 5 as "5 题".
     */
    override fun invoke(v: Int) = "$v 题"
}
