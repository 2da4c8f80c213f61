package cc.galvevo.quiz.child

internal object QuestionsDown : () -> Unit {
    override fun invoke() {
        // Always steps by exactly one, e.g. 5 becomes 4.
        Prefs.questionsPerRound = Prefs.questionsPerRound - 1
    }
}
