/*
 * Builds one random multiple-choice math question per call for a requested grade, handing grades
 * -2 to 0 to KinderGen and generating grades 1 to 9 here. gen clamps the grade, picks a question
 * type at random and draws operands from ranges that keep results in the intended form. It then
 * computes the true answer and a list of likely mistakes. One of the choice builders turns those
 * into four distinct shuffled options and reports where the answer landed, and q packs everything
 * into a Question.
 */
package cc.galvevo.quiz.child

import kotlin.math.abs
import kotlin.random.Random

/**
 * 数学题程序生成器。幼儿园交给 KinderGen，一年级 → 九年级覆盖各学段核心题型。
 * 全部生成，无固定题库；错误选项多取常见算错结果。
 */
object MathGen {

    /**
     * Both bounds are inclusive, so randomInt(2, 4) yields 2, 3 or 4. b must be at least a, or
     * Random.nextInt rejects the empty range.
     */
    private fun randomInt(a: Int, b: Int) = Random.nextInt(a, b + 1)
    /**
     * Euclid's algorithm; abs keeps the result non-negative, e.g. gcd(-6, 4) → gcd(4, -2) →
     * gcd(-2, 0) → 2.
     */
    private fun gcd(a: Int, b: Int): Int = if (b == 0) abs(a) else gcd(b, a % b)

    /** 去重后随机选项，保证含真值且恰好有一个正确索引。 */
    private fun intChoices(ans: Int, deltas: List<Int>): Pair<List<String>, Int> {
        // Starting the set with the answer means a delta of 0, or two deltas reaching the same
        // value, adds nothing, so options never repeat.
        val set = mutableSetOf(ans)
        for (d in deltas.shuffled()) {
            if (set.size >= 4) break
            val c = ans + d
            if (c >= 0) set.add(c)       // 不出负数干扰项
        }
        var k = 1
        // Padding for when the deltas cannot fill four slots. For example, ans = 0 with deltas -2,
        // -1, 1, 2 keeps only 1 and 2, then adds 4. Values already present are skipped and k keeps
        // climbing (7, 10, …).
        while (set.size < 4) { set.add(ans + 3 * k + 1); k++ }
        val shuffled = set.map { it.toString() }.shuffled()
        // The answer is in the set exactly once, so indexOf gives its single position.
        return shuffled to shuffled.indexOf(ans.toString())
    }

    /**
     * String form of intChoices: wrong options are given whole, and any equal to ans is skipped.
     */
    private fun strChoices(ans: String, wrong: List<String>): Pair<List<String>, Int> {
        val set = mutableSetOf(ans)
        for (w in wrong.shuffled()) {
            if (set.size >= 4) break
            if (w != ans) set.add(w)
        }
        var k = 2
        // The fallback appends two, then three, … zeros to the answer text, e.g. "7 余 2" becomes
        // "7 余 200".
        while (set.size < 4) { set.add(ans + "0".repeat(k)); k++ }
        val shuffled = set.toList().shuffled()
        return shuffled to shuffled.indexOf(ans)
    }

    /** 把放大 scale 倍的整数格式化成小数：dec(350, 100) → "3.5"，dec(-350, 100) → "-3.5"。 */
    private fun dec(v: Int, scale: Int): String {
        val neg = v < 0
        val a = abs(v)
        val intPart = a / scale
        // Digits after the point are padded to the scale's width, then trailing zeros are cut.
        // With scale 100, 305 → "05" → "3.05", 350 → "5" → "3.5", and 300 → "" → "3". Any scale
        // other than 100 gets a one-digit width, which fits tenths.
        val frac = (a % scale).toString().padStart(if (scale == 100) 2 else 1, '0').trimEnd('0')
        return (if (neg) "-" else "") + if (frac.isEmpty()) "$intPart" else "$intPart.$frac"
    }

    /** 分数约分展示：frac(20,35) -> "4/7"；frac(9,3) -> "3"。 */
    private fun frac(num: Int, den: Int): String {
        // If num and den are both 0, gcd returns 0 and the division throws, so den must be
        // non-zero.
        val g = gcd(num, den)
        val n = num / g
        val d = den / g
        return if (d == 1) "$n" else "$n/$d"
    }

    /** 允许负数、直接给出错误值的 intChoices。 */
    private fun sChoices(ans: Int, wrong: List<Int>): Pair<List<String>, Int> {
        // Entries are the wrong values themselves and negatives are kept. Values equal to ans or
        // to each other collapse in the set, leaving room for later candidates.
        val set = mutableSetOf(ans)
        for (w in wrong.shuffled()) {
            if (set.size >= 4) break
            set.add(w)
        }
        var k = 1
        while (set.size < 4) { set.add(ans + 3 * k + 1); k++ }
        val shuffled = set.map { it.toString() }.shuffled()
        return shuffled to shuffled.indexOf(ans.toString())
    }

    /** 随机非零整数（避免题目里出现"0·x"这类退化小题）。 */
    private fun nz(a: Int, b: Int): Int {
        var v = 0
        // Redraws until non-zero, so the range must contain a non-zero value or the loop never
        // ends.
        while (v == 0) v = randomInt(a, b)
        return v
    }

    /** 负数加括号，避免 "5 + -3" 这种语法粘连。 */
    private fun par(v: Int) = if (v < 0) "($v)" else "$v"
    /** 把一个有符号常数格式化成 "+ 5" / "- 5"。 */
    private fun sgn(v: Int) = if (v < 0) "- ${-v}" else "+ $v"
    /** 一次项系数 k，k=1 写作 "x"、k=-1 写作 "-x"。 */
    private fun tx(k: Int) = when {
        // ±1 drop the digit; other coefficients keep it with their sign, e.g. -3 → "-3x".
        k == -1 -> "-x"
        k == 1 -> "x"
        else -> "${k}x"
    }

    /**
     * The id is "gen-" plus System.nanoTime and the subject is fixed to math. The pair from a
     * choice builder supplies both the option list and the correct index.
     */
    private fun q(grade: Int, text: String, choices: Pair<List<String>, Int>, explain: String) =
        Question(
            "gen-${System.nanoTime()}",
            "math",
            grade,
            text,
            choices.first,
            choices.second,
            explain,
        )

    /**
     * Out-of-range grades are clamped, so 12 acts as 9 and -5 as -2. Each grade then picks one of
     * its question types with equal chance.
     */
    fun gen(grade: Int): Question = when (val g = grade.coerceIn(-2, 9)) {
        in -2..0 -> KinderGen.gen(g)          // 幼儿园

        // ── 一年级（加减法入门）──────────────────────
        1 -> when (randomInt(0, 2)) {
            0 -> {
                val a = randomInt(2, 10); val b = randomInt(1, 10)
                q(1, "$a + $b = ?", intChoices(a + b, listOf(-2, -1, 1, 2, 10)),
                    "$a 加 $b 等于 ${a + b}")
            }
            1 -> {
                // b never exceeds a, so the difference is 0 to 19. Negative distractors are
                // dropped by intChoices and replaced by padding.
                val a = randomInt(8, 20); val b = randomInt(1, a)
                q(1, "$a - $b = ?", intChoices(a - b, listOf(-2, -1, 1, 2)),
                    "$a 减 $b 等于 ${a - b}")
            }
            else -> {
                val a = randomInt(1, 6) * 10; val b = randomInt(1, 3) * 10
                q(1, "$a + $b = ?", intChoices(a + b, listOf(-10, 10, 1, -1)),
                    "几个十加几个十：${a + b}")
            }
        }

        // ── 二年级（两位数加减的进位/退位 + 乘法口诀）──────────────
        2 -> when (randomInt(0, 3)) {
            0 -> {
                // The bound 99 - a keeps the sum at most 99. Because a ≤ 69, that bound stays at
                // least 30, so the range is never empty.
                val a = randomInt(15, 69); val b = randomInt(12, 99 - a)
                q(2, "$a + $b = ?", intChoices(a + b, listOf(-10, 10, -1, 1)),
                    "个位相加满十向十位进一：${a + b}")
            }
            1 -> {
                // b ≤ a - 5 keeps the difference at least 5. a ≥ 30 keeps 11..a-5 non-empty.
                val a = randomInt(30, 99); val b = randomInt(11, a - 5)
                q(2, "$a - $b = ?", intChoices(a - b, listOf(-10, 10, -1, 1)),
                    "个位不够减向十位借一：${a - b}")
            }
            2 -> {
                val a = randomInt(2, 9); val b = randomInt(2, 9)
                // ±a and ±b are neighbouring table products, e.g. 6 × 7 = 42 offers 36, 48, 35 or
                // 49.
                q(2, "$a × $b = ?", intChoices(a * b, listOf(-a, a, -b, b, 1)),
                    "乘法口诀：$a × $b = ${a * b}")
            }
            else -> {
                val a = randomInt(2, 9); val b = randomInt(2, 9)
                // The dividend is built as a product, so the division is exact with quotient b.
                q(2, "${a * b} ÷ $a = ?", intChoices(b, listOf(-1, 1, 2, -2)),
                    "想乘法口诀：$a × $b = ${a * b}")
            }
        }

        // ── 三年级（三位数加减进退位、两位数乘法、整除）──────────────
        3 -> when (randomInt(0, 4)) {
            0 -> {
                // b ≤ 999 - a keeps the sum at three digits. Since a ≤ 699, the range starting at
                // 105 is never empty.
                val a = randomInt(120, 699); val b = randomInt(105, 999 - a)
                q(3, "$a + $b = ?", intChoices(a + b, listOf(-100, 100, -10, 10)),
                    "三位数加法，注意进位：${a + b}")
            }
            1 -> {
                val a = randomInt(300, 999); val b = randomInt(101, a - 50)
                q(3, "$a - $b = ?", intChoices(a - b, listOf(-100, 100, -10, 10)),
                    "三位数减法，注意退位：${a - b}")
            }
            2 -> {
                val a = randomInt(12, 99); val b = randomInt(2, 9)
                q(3, "$a × $b = ?", intChoices(a * b, listOf(-b, b, -10, 10)),
                    "两位数乘一位数：${a * b}")
            }
            3 -> {
                val a = randomInt(11, 99); val b = randomInt(2, 9)
                q(3, "${a * b} ÷ $b = ?", intChoices(a, listOf(-1, 1, -10, 10)),
                    "${a * b} ÷ $b = $a，可用 $a × $b 验算")
            }
            else -> {
                // r is drawn from 1..b-1, so the remainder is non-zero and below the divisor. For
                // example, b = 4, a = 6, r = 3 gives 27 ÷ 4 = 6 余 3.
                val b = randomInt(3, 9); val a = randomInt(2, 9); val r = randomInt(1, b - 1)
                val n = a * b + r
                // The option "a-1 余 b+r" equals n numerically (5 × 4 + 7 = 27) but has a remainder
                // not below the divisor. "a 余 b-r" equals the answer when b = 2r and is then
                // skipped.
                q(3, "$n ÷ $b = ?",
                    strChoices("$a 余 $r", listOf("${a + 1} 余 $r", "$a 余 ${r + 1}", "${a - 1} 余 ${b + r}", "$a 余 ${b - r}")),
                    "$a × $b + $r = $n，余数要比除数小")
            }
        }

        // ── 四年级（三位数乘两位数、运算顺序、小数加减）────────────
        4 -> when (randomInt(0, 3)) {
            0 -> {
                val a = randomInt(101, 499); val b = randomInt(11, 39)
                q(4, "$a × $b = ?", intChoices(a * b, listOf(-a, a, -10, 10, -100)),
                    "三位数乘两位数：${a * b}")
            }
            1 -> {
                val a = randomInt(11, 49); val k = randomInt(3, 30)
                q(4, "${a * k} ÷ $a = ?", intChoices(k, listOf(-1, 1, 2, -2)),
                    "试商：$k × $a = ${a * k}")
            }
            2 -> {
                val a = randomInt(2, 30); val b = randomInt(2, 9); val c = randomInt(2, 9)
                if (randomInt(0, 1) == 0) {
                    // The first delta is the add-first mistake: (a + b) × c - (a + b × c) = a(c -
                    // 1). For example, 3 + 4 × 5 = 23 gets the distractor 35.
                    q(4, "$a + $b × $c = ?",
                        intChoices(a + b * c, listOf((a + b) * c - (a + b * c), 1, -1, 10).filter { it != 0 }),
                        "先乘后加：$b × $c = ${b * c}，再加 $a")
                } else {
                    // Here the delta is negative, so the distractor is the value a + b × c, which
                    // is always positive and survives intChoices.
                    q(4, "($a + $b) × $c = ?",
                        intChoices((a + b) * c, listOf(a + b * c - (a + b) * c, c, -c, 10).filter { it != 0 }),
                        "先算括号里：${a + b} × $c")
                }
            }
            else -> {
                val a = randomInt(11, 99); val b = randomInt(11, 99)
                val add = randomInt(0, 1) == 0
                // Operands are tenths scaled by 10 (11 → 1.1). For subtraction the larger one goes
                // first, so ans is never negative.
                val (x, y) = if (add || a >= b) a to b else b to a
                val ans = if (add) x + y else x - y
                val op = if (add) "+" else "-"
                // dec(ans * 10, 10) shows the decimal point shifted one place, e.g. 4.7 against
                // 47.
                q(4, "${dec(x, 10)} $op ${dec(y, 10)} = ?",
                    strChoices(dec(ans, 10), listOf(dec(ans + 10, 10), dec(ans - 1, 10), dec(ans + 1, 10), dec(ans * 10, 10))),
                    "小数点对齐再计算：${dec(ans, 10)}")
            }
        }

        // ── 五年级（小数乘法/四则、分数通分、简易方程）──────────────
        5 -> when (randomInt(0, 3)) {
            0 -> {
                val a = randomInt(11, 99); val b = randomInt(2, 9)
                val r = a * b                       // 真值 r/10
                // Two distractors misplace the point in opposite directions. For example, 2.3 × 4
                // = 9.2 offers 92 and 0.92.
                q(5, "${dec(a, 10)} × $b = ?",
                    strChoices(dec(r, 10), listOf(dec(r * 10, 10), dec(r + 10, 10), dec(r, 100), dec(r - b, 10))),
                    "按整数算 $a × $b = $r，再点一位小数")
            }
            1 -> {
                val a = randomInt(2, 9); val b = randomInt(2, 9)
                // The product in hundredths is a × b. For example, 0.5 × 0.4 gives 20 → "0.2",
                // while the one-place distractor dec(20, 10) is "2".
                q(5, "${dec(a, 10)} × ${dec(b, 10)} = ?",
                    strChoices(dec(a * b, 100), listOf(dec(a * b, 10), dec(a * b + 1, 100), dec(a * b * 10, 100), dec(a * b + 10, 100))),
                    "两个因数共两位小数，积也有两位小数")
            }
            2 -> {
                if (randomInt(0, 1) == 0) {
                    val x = randomInt(5, 60); val a = randomInt(5, 40)
                    // The distractor ans + a is the right-hand side itself.
                    q(5, "x + $a = ${x + a}，x = ?",
                        intChoices(x, listOf(a, -1, 1, 10).filter { it != 0 }),
                        "x = ${x + a} - $a = $x")
                } else {
                    val x = randomInt(2, 15); val a = randomInt(2, 9)
                    q(5, "$a x = ${a * x}，x = ?", intChoices(x, listOf(1, -1, a, 2)),
                        "x = ${a * x} ÷ $a = $x")
                }
            }
            else -> {
                val d = listOf(5, 6, 7, 8, 9, 10, 12).random()
                // a ≤ d - 2 leaves room for b ≥ 1, and b ≤ d - 1 - a keeps n below d. The sum is
                // therefore a proper fraction, reduced by frac, e.g. 2/6 + 1/6 → "1/2".
                val a = randomInt(1, d - 2); val b = randomInt(1, d - 1 - a)
                val n = a + b
                q(5, "$a/$d + $b/$d = ?",
                    strChoices(frac(n, d), listOf("$n/${d * 2}", frac(n + 1, d), frac(abs(a - b).coerceAtLeast(1), d), "${a * b}/$d")),
                    "同分母分数相加，分母不变分子相加，结果要约分")
            }
        }

        // ── 六年级（分数四则、百分数、比、圆面积）──────────────────
        6 -> when (randomInt(0, 3)) {
            0 -> {
                // b > a and d > c make both factors proper fractions. frac(a × d, b × c) is the
                // result of dividing instead of multiplying.
                val a = randomInt(1, 5); val b = randomInt(a + 1, 9)
                val c = randomInt(1, 5); val d = randomInt(c + 1, 9)
                val ns = a * c; val nm = b * d
                q(6, "$a/$b × $c/$d = ?",
                    strChoices(frac(ns, nm), listOf(frac(a + c, b + d), frac(a * d, b * c), frac(ns + 1, nm), "$ns/${b + d}")),
                    "分子乘分子，分母乘分母，再约分")
            }
            1 -> {
                val p = listOf(10, 20, 25, 30, 40, 50, 60, 75).random()
                // n is a multiple of 20 and every listed p is a multiple of 5, so n × p / 100 is
                // exact, e.g. 25% of 60 → 15. The delta ans doubles the answer.
                val n = randomInt(1, 10) * 20
                val ans = n * p / 100
                q(6, "$n 的 $p% 是多少？", intChoices(ans, listOf(-10, 10, ans, -ans / 2, 5).filter { it != 0 }),
                    "$n × $p% = $ans")
            }
            2 -> {
                val a = randomInt(2, 9); val m = randomInt(1, 9)
                // n is redrawn until it differs from m and shares no factor with it. So m:n is in
                // lowest terms, and the shown ratio reduces exactly by a.
                var n = randomInt(1, 9); while (gcd(m, n) != 1 || m == n) n = randomInt(1, 9)
                q(6, "把 ${m * a}:${n * a} 化成最简整数比", strChoices("$m:$n", listOf("$n:$m", "${m * 2}:${n * 2}", "${m + 1}:$n", "$m:${n + 1}")),
                    "前项后项同时除以 $a")
            }
            else -> {
                val r = randomInt(1, 10)
                // Area is kept in hundredths: r = 2 gives 2 × 314 × 2 = 1256 → "12.56". r × 628 is
                // the circumference in the same scale.
                val s = r * 314 * r
                q(6, "半径 $r 厘米的圆，面积是多少平方厘米？（π 取 3.14）",
                    strChoices(dec(s, 100), listOf(dec(r * 628, 100), dec(s * 2, 100), dec(s + 314, 100), dec((r + 1) * 314 * (r + 1), 100))),
                    "S = πr² = 3.14 × $r × $r")
            }
        }

        // ── 七年级（有理数运算）──────────────────────────────────
        7 -> when (randomInt(0, 2)) {
            0 -> {
                val a = nz(-30, 30); val b = nz(-30, 30)
                val ans = a + b
                q(7, "$a + ${par(b)} = ?", sChoices(ans, listOf(a - b, -ans, ans + 10, ans - 10, b - a)),
                    "有理数加法：$a + ${par(b)} = $ans")
            }
            1 -> {
                val a = nz(-12, 12); val b = nz(-9, 9)
                val ans = a * b
                q(7, "$a × ${par(b)} = ?", sChoices(ans, listOf(-ans, a + b, ans + a, ans - b, ans + 1)),
                    "同号得正，异号得负：$a × ${par(b)} = $ans")
            }
            else -> {
                val x = nz(-9, 9); val a = randomInt(2, 9); val b = nz(-20, 20)
                // a ≥ 2, so tx always prints the digit. For example, x = -3, a = 4, b = 5 gives c
                // = -7 and "4x + 5 = -7". The distractor c - b is ax, the value before dividing.
                val c = a * x + b
                q(7, "${tx(a)} ${sgn(b)} = $c，x = ?", sChoices(x, listOf(-x, x + 1, x - 1, x + 2, c - b)),
                    "移项：${tx(a)} = ${c - b}，x = $x")
            }
        }

        // ── 八年级（勾股、平方根、一次函数、乘法公式）─────────────
        8 -> when (randomInt(0, 3)) {
            0 -> {
                // Only these triples are drawn, so the hypotenuse is an integer.
                val (a, b, c) = listOf(Triple(3, 4, 5), Triple(6, 8, 10), Triple(5, 12, 13),
                    Triple(8, 15, 17), Triple(9, 12, 15), Triple(7, 24, 25), Triple(12, 16, 20)).random()
                q(8, "直角三角形两条直角边是 $a 和 $b，斜边是多少？",
                    sChoices(c, listOf(a + b, c + 1, c - 1, c + 2, b + 2)),
                    "勾股定理：$a² + $b² = ${c * c} = $c²")
            }
            1 -> {
                val n = randomInt(2, 20)
                q(8, "√${n * n} = ?", sChoices(n, listOf(n * n, n + 1, n - 1, n * 2, n + 2)),
                    "$n² = ${n * n}，所以算术平方根是 $n")
            }
            2 -> {
                val k = nz(-5, 5); val b = nz(-9, 9); val x = nz(-6, 6)
                val ans = k * x + b
                q(8, "一次函数 y = ${tx(k)} ${sgn(b)}，当 x = $x 时，y = ?",
                    sChoices(ans, listOf(-ans, k * x - b, k + x + b, ans + k, ans - 1)),
                    "y = $k × ${par(x)} ${sgn(b)} = $ans")
            }
            else -> {
                val a = randomInt(1, 9)
                q(8, "(x + $a)² 展开后，x 的系数是多少？",
                    sChoices(2 * a, listOf(a, a * a, a * 4, a + 2, 2 * a + 1)),
                    "(x + $a)² = x² + ${2 * a}x + ${a * a}")
            }
        }

        // ── 九年级（一元二次方程、根与系数、函数综合）───────────────
        else -> when (randomInt(0, 2)) {
            0 -> {
                // The roots p and q2 are distinct and non-zero, and the equation is x² - (p + q2)x
                // + p·q2 = 0. For example, p = 2, q2 = -5 reads "x² + 3x - 10 = 0". A zero sum
                // drops the x term.
                val p = nz(-9, 9); var q2 = nz(-9, 9); while (q2 == p) q2 = nz(-9, 9)
                val sum = p + q2; val prod = p * q2
                val eq = "方程 x²" + (if (sum != 0) " ${if (sum > 0) "-" else "+"} ${tx(abs(sum))}" else "") +
                    " ${sgn(prod)} = 0 的两根之和是？"
                q(9, eq, sChoices(sum, listOf(-sum, prod, sum + 1, sum - 1, -prod)),
                    "两根是 $p 和 $q2，和为 $sum（x₁ + x₂ = -b/a）")
            }
            1 -> {
                val h = nz(-6, 6); var k = nz(-9, 9); while (k == h) k = nz(-9, 9)
                // sgn(-h) writes (x - h), e.g. h = 3 → "(x - 3)²". Non-zero h and k ≠ h make the
                // wrong options differ from the answer.
                q(9, "抛物线 y = (x ${sgn(-h)})² ${sgn(k)} 的顶点坐标是？",
                    strChoices("($h, $k)", listOf("(${-h}, $k)", "($h, ${-k})", "($k, $h)", "(${-h}, ${-k})")),
                    "y = (x - h)² + k 的顶点是 (h, k)")
            }
            else -> {
                val k = nz(-6, 6); val x = nz(-9, 9)
                // The numerator is k × x, so evaluating at x = k returns the local x. For example,
                // k = 2, x = -3 shows y = -6/x at x = 2 with the answer -3.
                q(9, "反比例函数 y = ${k * x}/x，当 x = $k 时，y = ?",
                    sChoices(x, listOf(-x, k * x * k, x + 1, x - 1, k)),
                    "y = ${k * x} ÷ ${par(k)} = $x")
            }
        }
    }
}
