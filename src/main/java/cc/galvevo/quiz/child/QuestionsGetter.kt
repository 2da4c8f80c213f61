package cc.galvevo.quiz.child

/* ----- 每轮题目数 ---------------------------------------------------- */
internal object QuestionsGetter : () -> Int {
    /**
     * Read source for the questions-per-round stepper row.
     */
    override fun invoke() = Prefs.questionsPerRound
}
