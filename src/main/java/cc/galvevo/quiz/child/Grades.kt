package cc.galvevo.quiz.child

/** 年级档位：-2..0 幼儿园（小/中/大班），1..6 小学，7..9 初中。 */
object Grades {
    fun kinder(g: Int) = g in -2..0
    fun junior(g: Int) = g in 7..9

    /** 答题页副标题里的年级名，例如 -1 → 中班，3 → 三年级，8 → 初二。 */
    fun label(g: Int): String = when {
        kinder(g) -> listOf("小班", "中班", "大班")[g + 2]
        junior(g) -> "初" + "一二三"[g - 7]
        else -> "一二三四五六"[g.coerceIn(1, 6) - 1] + "年级"
    }

    /** 题库文件名（filesDir/bank/ 与 assets/questions/ 下），例如 3 年级语文 → chinese_3.json。 */
    fun file(grade: Int, subject: String) = "${subject}_$grade.json"
}
