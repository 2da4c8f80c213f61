package cc.galvevo.quiz.child

internal object QuestionsUp : () -> Unit {
    override fun invoke() {
        // Always steps by exactly one, e.g. 5 becomes 6.
        Prefs.questionsPerRound = Prefs.questionsPerRound + 1
    }
}
