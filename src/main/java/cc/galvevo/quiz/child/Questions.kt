package cc.galvevo.quiz.child

// 科目名由 Subjects 提供
val SUBJECT_NAMES: Map<String, String> get() = Subjects.names()
