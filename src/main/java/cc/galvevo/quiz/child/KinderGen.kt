/*
 * Builds random kindergarten math questions on the device. gen picks a question type from the
 * grade, and each type builder draws its own random numbers, prompt text and picture string. make
 * then wraps the result in a Question with an id based on the current time. Symbols and operators
 * switch between emoji and plain shapes by reading Pics.ok at each call. nums supplies the numeric
 * choices for the counting, adding, subtracting and next-number types.
 */
package cc.galvevo.quiz.child

import kotlin.random.Random

/** 幼儿园本地生成器：等级 -2、-1 各有题型，其余等级共用一组题型 */
object KinderGen {

    private val THINGS = listOf("🍎", "🍌", "🍓", "🍊", "🐶", "🐱", "🐟", "🐤", "⭐", "🚗", "🎈", "🌸")
    private val PLAIN = listOf("●", "▲", "■", "★")

    /**
     * The upper bound is inclusive, so randInt(1, 5) can return 5, because Random.nextInt excludes
     * its end value.
     */
    private fun randInt(a: Int, b: Int): Int = Random.nextInt(a, b + 1)

    private fun things(): List<String> = if (Pics.ok) THINGS else PLAIN
    private fun thing(): String = things().random()
    private fun plus(): String = if (Pics.ok) "➕" else "+"
    private fun minus(): String = if (Pics.ok) "➖" else "-"

    /** 最多四个选项，含正解与范围内的邻近干扰项 */
    private fun nums(ans: Int, lo: Int, hi: Int): Pair<List<String>, Int> {
        // The set drops duplicate values and starts with the answer. For nums(3, 1, 5), the
        // candidates 2, 4, 1, 5, 6 are filtered to 2, 4, 1, 5 and shuffled, and the first three
        // are added. A narrow range gives fewer than four options.
        val pool = linkedSetOf(ans)
        val cand = listOf(ans - 1, ans + 1, ans - 2, ans + 2, ans + 3).filter { it in lo..hi }.shuffled()
        for (x in cand) { if (pool.size >= 4) break; pool.add(x) }
        val opts = pool.map { it.toString() }.shuffled()
        // The answer is always in the pool, so indexOf never returns -1.
        return opts to opts.indexOf(ans.toString())
    }

    private fun make(g: Int, q: String, pic: String, c: Pair<List<String>, Int>, exp: String) =
        Question("gen-" + System.nanoTime(), "math", g, q, c.first, c.second, exp, pic = pic)

    // ---- 题型 ----
    private fun count(g: Int, lo: Int, hi: Int): Question {
        val n = randInt(lo, hi)
        // Setting hi + 2 as the bound lets wrong options go above the largest count that can be
        // shown.
        return make(g, "数一数，有几个？", thing().repeat(n), nums(n, 1, hi + 2), "一共 $n 个。")
    }

    private fun more(g: Int, hi: Int): Question {
        val a = randInt(1, hi); var b: Int
        // hi must be at least 2, or no different b exists. Redrawing until b differs from a
        // ensures one group is strictly larger.
        do { b = randInt(1, hi) } while (b == a)
        val t = thing()
        val opts = listOf(t.repeat(a), t.repeat(b))
        // The answer index is 0 when the first group is larger.
        return make(g, "哪个多？", "", opts to (if (a > b) 0 else 1), "${maxOf(a, b)} 个比 ${minOf(a, b)} 个多。")
    }

    private fun same(g: Int): Question {
        // The source lists hold distinct symbols, so the four picks differ. PLAIN has exactly
        // four, so all of them appear.
        val its = things().shuffled().take(4)
        val tgt = its.random()
        return make(g, "找一样的", tgt + " = ？", its to its.indexOf(tgt), "一模一样的是它。")
    }

    private fun add(g: Int, max: Int, vis: Boolean): Question {
        // The sum always falls between 2 and max. For example, with max 5 and a = 4, b can only be
        // 1.
        val a = randInt(1, max - 1); val b = randInt(1, max - a); val t = thing()
        return if (vis)
            make(g, "一共几个？", t.repeat(a) + " ${plus()} " + t.repeat(b), nums(a + b, 1, max + 2), "$a 个加 $b 个，一共 ${a + b} 个。")
        else
            make(g, "算一算", "$a + $b = ？", nums(a + b, 0, max + 3), "$a 加 $b 等于 ${a + b}。")
    }

    private fun sub(g: Int, max: Int, vis: Boolean): Question {
        // a starts at 2 so that b's range 1..a-1 is never empty. The difference falls between 1
        // and max - 1.
        val a = randInt(2, max); val b = randInt(1, a - 1); val t = thing()
        return if (vis)
            make(g, "还剩几个？", t.repeat(a) + " ${minus()} " + t.repeat(b), nums(a - b, 0, max), "$a 个拿走 $b 个，还剩 ${a - b} 个。")
        else
            make(g, "算一算", "$a - $b = ？", nums(a - b, 0, max), "$a 减 $b 等于 ${a - b}。")
    }

    private fun next(g: Int, max: Int): Question {
        val n = randInt(1, max - 1)
        return make(g, "后面是几？", "$n ${if (Pics.ok) "\u27a1\ufe0f" else "→"} ？", nums(n + 1, 0, max + 2), "$n 后面是 ${n + 1}。")
    }

    private fun pattern(g: Int): Question {
        val its = things().shuffled().take(3); val a = its[0]; val b = its[1]; val c = its[2]
        val len = randInt(4, 5)
        val seq = (0 until len).joinToString("") { if (it % 2 == 0) a else b } + " " + (if (Pics.ok) "❓" else "？")
        // The sequence alternates a at even positions and b at odd ones. With len 4 (a b a b), the
        // next item is a; with len 5, it is b.
        val nxt = if (len % 2 == 0) a else b
        val opts = listOf(a, b, c).shuffled()
        return make(g, "接下来是谁？", seq, opts to opts.indexOf(nxt), "两个轮流出现，下一个是它。")
    }

    fun gen(g: Int): Question {
        if (g == -2) return when (randInt(0, 2)) { 0 -> count(g, 1, 5); 1 -> more(g, 5); else -> same(g) }
        if (g == -1) return when (randInt(0, 4)) { 0 -> count(g, 3, 10); 1 -> add(g, 5, true); 2 -> sub(g, 5, true); 3 -> next(g, 10); else -> pattern(g) }
        // Every grade other than -2 and -1 uses these four types.
        return when (randInt(0, 3)) { 0 -> add(g, 10, false); 1 -> sub(g, 10, false); 2 -> sub(g, 8, true); else -> next(g, 20) }
    }
}
