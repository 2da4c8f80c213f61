/*
 * Loads and caches question lists for each grade file and for the hard pool, then picks the next
 * question by difficulty. Each list is read from a copy under filesDir when one exists and from
 * the bundled assets otherwise. Entries that fail parsing or validation are dropped. pick consults
 * the hard pool or generators, due wrong-book items, and nearby grades when a grade has no
 * questions, and it adds chosen ids to Prefs.recentIds. Loading runs under synchronized methods
 * that share the caches, and invalidate clears them so changed files are read again.
 */
package cc.galvevo.quiz.child

import android.content.Context
import org.json.JSONObject
import java.io.File
import kotlin.random.Random

object QuestionBank {
    /**
     * Keyed by the file name from Grades.file, so grades that map to the same file share one
     * entry. Empty results are cached too, so a missing file is not read again until invalidate.
     */
    private val cache = HashMap<String, List<Question>>()
    private var hell: List<Question>? = null

    @Synchronized
    fun invalidate() { cache.clear(); hell = null; Subjects.invalidate() }

    @Synchronized
    fun loadHell(ctx: Context): List<Question> {
        hell?.let { return it }
        val raw = runCatching {
            File(ctx.filesDir, "bank/hell.json").let { f ->
                if (f.exists()) f.readText()
                else ctx.assets.open("questions/hell.json").bufferedReader().use { it.readText() }
            }
        }.getOrNull()
        // 读取失败时也缓存空列表
        val list = runCatching {
            // raw!! throws when reading failed, and getOrElse turns that into an empty list. Only
            // questions with non-empty text and a numeric answer of 1 to 9 digits are kept.
            val arr = JSONObject(raw!!).getJSONArray("questions")
            (0 until arr.length()).mapNotNull { runCatching { Question.fromJson(arr.getJSONObject(it), "math", 0) }.getOrNull() }
                .filter { it.q.isNotEmpty() && it.numeric.matches(Regex("[0-9]{1,9}")) }
        }.getOrElse { emptyList() }
        hell = list
        return list
    }

    @Synchronized
    fun load(ctx: Context, grade: Int, subject: String): List<Question> {
        val f = Grades.file(grade, subject)
        cache[f]?.let { return it }
        val raw = try {
            File(ctx.filesDir, "bank/$f").let { d ->
                if (d.exists()) d.readText()
                else ctx.assets.open("questions/$f").bufferedReader().use { it.readText() }
            }
        } catch (e: Exception) {
            null
        }
        val list = try {
            if (raw == null) emptyList()
            else {
                // Multiple-choice entries need at least two options and an answer index inside
                // them. Each malformed entry is skipped on its own and does not fail the whole
                // file.
                val arr = JSONObject(raw).getJSONArray("questions")
                (0 until arr.length()).mapNotNull { i ->
                    runCatching { Question.fromJson(arr.getJSONObject(i), subject, grade) }.getOrNull()
                }.filter { it.options.size >= 2 && it.answer in it.options.indices }
            }
        } catch (e: Exception) {
            emptyList()
        }
        cache[f] = list
        return list
    }

    // 本级某科无题 → 就近补位：先本级向下，再向上；junior 用完 7-9 再 6-1
    private fun loadNearest(ctx: Context, grade: Int, subject: String): List<Question> {
        // Example: grade 8 tries 8, 7, then 9, then 6 down to 1. Grade 3 tries 3, 2, 1, then 4, 5,
        // 6. Grade -1 tries -1, -2, then 0. Each load is cached, so repeated fallbacks read each
        // file once.
        val order = when {
            Grades.kinder(grade) -> (grade downTo -2) + (grade + 1..0)
            Grades.junior(grade) -> (grade downTo 7) + (grade + 1..9) + (6 downTo 1)
            else -> (grade downTo 1) + (grade + 1..6)
        }
        for (g in order) load(ctx, g, subject).takeIf { it.isNotEmpty() }?.let { return it }
        return emptyList()
    }

    // 不能作答的题：听力题且本机既无真人录音也无中文 TTS → 跳过（选项图片缺失不排除）
    private fun usable(q: Question): Boolean {
        if (q.listen && !Speech.chinese && !Voice.hasRecording(q.q)) return false
        // 选项图片缺失不排除，仅逐项查询一遍
        if (!Pics.ok) { if (!Pics.has(q.q + q.pic)) q.options.forEach { Pics.has(it) } }
        return true
    }

    // 难度 2 走 hell 题库或生成题；其余按难度偏移年级，先取到期错题，再按科目抽题
    fun pick(ctx: Context): Question {
        if (Prefs.difficulty == 2) {
            val h = loadHell(ctx)
            // When the pool has questions, about 30% of picks come from it and the rest from
            // HellGen. An empty pool always falls back to HellGen. Hell questions are returned
            // unshuffled.
            if (h.isNotEmpty() && Random.nextInt(100) < 30) {
                val rec = Prefs.recentIds
                val f = h.filter { it.id !in rec }.ifEmpty { h }.random()
                Prefs.recentIds = rec + f.id
                return f
            }
            return HellGen.gen()
        }
        // Difficulty 0 shifts one grade down and difficulty 3 one grade up. Example: grade 1 at
        // difficulty 0 gives 0, and grade 9 at difficulty 3 is clamped to 9.
        val lvl = Prefs.difficulty.let { if (it == 0) -1 else if (it == 3) 1 else 0 }
        val g = (Prefs.grade + lvl).coerceIn(-2, 9)
        // A due wrong-book question wins when it is usable and its subject is still enabled. It
        // ignores the recent-id list.
        WrongBook.due(g)?.takeIf { usable(it) && it.subject in Prefs.subjects }?.let { return it }
        val recent = Prefs.recentIds
        var subjects = Prefs.subjects.toList().shuffled()
        // 学前档(-2) 50% 把数学排到最前
        if (g == -2 && "math" in subjects && Random.nextInt(100) < 50) {
            subjects = listOf("math") + (subjects - "math")
        }
        for (subject in subjects) {
            // 数学 60% 走生成题
            if (subject == "math" && Random.nextInt(100) < 60) return MathGen.gen(g)
            val pool = loadNearest(ctx, g, subject).filter { usable(it) }
            if (pool.isEmpty()) continue
            // When every question in the pool was shown recently, repeats are allowed so the
            // subject is not skipped.
            val fresh = pool.filter { it.id !in recent }.ifEmpty { pool }
            val x = fresh.random()
            Prefs.recentIds = recent + x.id
            return x.shuffled()
        }
        // Reached when every enabled subject gave an empty pool, or when no subjects are enabled.
        return MathGen.gen(g)
    }
}
