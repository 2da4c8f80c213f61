/*
 * Builds random multi-step math word problems locally, with no fixed question bank. gen picks one
 * of ten problem kinds through make, which draws parameters with ri and works out the answer. make
 * returns null when the draw gives unsuitable numbers, and gen then simply draws again. q wraps
 * the text, the integer answer and a worked explanation into a Question with no options, so the
 * answer is checked against the numeric string.
 */
package cc.galvevo.quiz.child

import kotlin.random.Random

/**
 * 本地随机生成的高难度数学题：多步心算、鸡兔同笼、年龄问题、找规律、
 * 组合计数、最小公倍数、工程问题、倒推还原、求和、追及问题。
 */
object HellGen {

    /**
     * Draws a random integer from a to b, with both ends included.
     */
    private fun ri(a: Int, b: Int) = Random.nextInt(a, b + 1)

    private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
    /**
     * Dividing before multiplying keeps the intermediate value small; for example, lcm(4, 6) = 4 /
     * 2 * 6 = 12.
     */
    private fun lcm(a: Int, b: Int) = a / gcd(a, b) * b

    /**
     * The id mixes the type tag with System.nanoTime so that repeated questions of one type get
     * different ids; answer -1 and empty options mark a fill-in question.
     */
    private fun q(type: String, text: String, ans: Int, explain: String) = Question(
        id = "hell-$type-${System.nanoTime()}",
        subject = "math",
        grade = 0,
        q = text,
        options = emptyList(),
        answer = -1,
        explain = explain,
        numeric = ans.toString()
    )

    fun gen(): Question {
        // 生成失败（参数不合适）时重新抽题型再试
        while (true) {
            // Only kinds 0, 2, 5 and 9 can return null, so this loop ends as soon as any other
            // kind is drawn.
            val q = make(ri(0, 9)) ?: continue
            return q
        }
    }

    private fun make(kind: Int): Question? {
        return when (kind) {
            0 -> { // 不用纸笔连乘连减
                val a = ri(23, 89); val b = ri(23, 89); val c = ri(13, 79); val d = ri(13, 49)
                val ab = a * b; val cd = c * d; val ans = ab - cd
                // Rejects small or negative results; a=b=23 and c=79, d=49 give 529 − 3871 < 0.
                if (ans < 100) null
                else q("mul", "不用纸笔，心算：$a × $b − $c × $d = ?", ans,
                    "$a × $b = $ab，$c × $d = $cd，$ab − $cd = $ans")
            }
            1 -> { // 鸡兔同笼
                val heads = ri(24, 60)
                val rabbits = ri(5, heads - 5)
                // Equal to 4 × rabbits + 2 × (heads − rabbits). With heads 30 and rabbits 8 this
                // gives 76 legs.
                val legs = heads * 2 + rabbits * 2
                q("cage", "笼子里有鸡和兔共 $heads 只，一共有 $legs 只脚。兔子有几只？", rabbits,
                    "假设全是鸡，有 $heads × 2 = ${heads * 2} 只脚，少了 ${legs - heads * 2} 只；" +
                        "每只兔比鸡多 2 只脚，兔子 = ${legs - heads * 2} ÷ 2 = $rabbits 只")
            }
            2 -> { // 年龄倍数
                val k = ri(2, 4); val son = ri(4, 12); val diff = ri(2, 15)
                // Built so that dad + diff = k × (son + diff); k=3, son=6, diff=4 gives 26.
                val dad = (son + diff) * k - diff
                if (dad !in 24..60) return null
                q("age", "今年爸爸 $dad 岁，儿子 $son 岁。再过几年，爸爸的年龄正好是儿子的 $k 倍？", diff,
                    "设再过 x 年：$dad + x = $k × ($son + x)，x = ($dad − ${k * son}) ÷ ${k - 1} = $diff 年")
            }
            3 -> { // 找规律
                if (ri(0, 1) == 0) { // 等差的差(二级等差)
                    val start = ri(2, 20); val d0 = ri(2, 9); val inc = ri(2, 6)
                    // Term k is start + k·d0 + k(k−1)/2·inc, so gaps grow by inc; 2, 3, 2 gives 2,
                    // 5, 10, 17, 26, 37.
                    val s = (0..5).map { k -> start + k * d0 + k * (k - 1) / 2 * inc }
                    q("seq", "找规律，填下一个数：${s.take(5).joinToString("，")}，?", s[5],
                        "相邻两数的差依次是 ${(1..4).joinToString("、") { "${s[it] - s[it - 1]}" }}，" +
                            "每次多 $inc，下一个差是 ${s[5] - s[4]}，所以是 ${s[4]} + ${s[5] - s[4]} = ${s[5]}")
                } else { // 类斐波那契数列的下一项
                    val seq = mutableListOf(ri(1, 9), ri(2, 12))
                    // Seven terms are built; six are shown and the seventh is the answer, e.g. 1,
                    // 2, 3, 5, 8, 13 → 21.
                    while (seq.size < 7) seq.add(seq[seq.size - 1] + seq[seq.size - 2])
                    q("fib", "找规律，填下一个数：${seq.take(6).joinToString("，")}，?", seq[6],
                        "从第三个数起，每个数都是前两个数的和：${seq[4]} + ${seq[5]} = ${seq[6]}")
                }
            }
            4 -> { // 聚会握手 / 挑正副班长
                val n = ri(18, 45)
                if (ri(0, 1) == 0) {
                    val ans = n * (n - 1) / 2
                    q("hand", "$n 个人参加聚会，每两个人都握一次手，一共要握几次手？", ans,
                        "每人和另外 ${n - 1} 人握手，$n × ${n - 1} 算了两遍，再除以 2：$ans 次")
                } else {
                    val ans = n * (n - 1)
                    q("pick", "班里 $n 个同学，要选一名正班长、一名副班长（不能是同一个人），有几种选法？", ans,
                        "正班长有 $n 种选法，副班长还剩 ${n - 1} 种：$n × ${n - 1} = $ans 种")
                }
            }
            5 -> { // 最小公倍数分糖
                val n1 = ri(4, 12); val n2 = ri(6, 15); val n3 = ri(8, 18)
                val l = lcm(lcm(n1, n2), n3)
                // An lcm equal to the largest count would mean it is already a multiple of the
                // other two (4, 6, 12 → 12); 4, 6, 8 → 24 passes.
                if (n1 == n2 || n2 == n3 || n1 == n3 || l > 2000 || l == maxOf(n1, n2, n3)) return null
                q("lcm", "一袋糖，平均分给 $n1 个小朋友、$n2 个小朋友或 $n3 个小朋友，都正好分完。这袋糖最少有多少颗？", l,
                    "糖的颗数要同时是 $n1、$n2、$n3 的倍数，求最小公倍数：$l 颗")
            }
            6 -> { // 合作完工(调和平均)
                // Each listed pair gives an exact a·b/(a+b), e.g. 3 and 6 give 18/9 = 2.
                val pairs = listOf(3 to 6, 4 to 12, 6 to 12, 10 to 15, 12 to 24, 20 to 30, 15 to 30,
                    24 to 40, 30 to 45, 12 to 36, 18 to 36, 28 to 70, 21 to 28, 36 to 45, 45 to 90)
                val (a, b) = pairs.random()
                val ans = a * b / (a + b)
                q("team", "一项工作，甲单独做要 $a 天完成，乙单独做要 $b 天完成。两人一起做，几天能完成？", ans,
                    "甲每天做 1/$a，乙每天做 1/$b，合起来每天做 1/$a + 1/$b = 1/$ans，所以 $ans 天")
            }
            7 -> { // 倒推：先×a 加c 再÷b 的结果→反推原数
                val n = ri(6, 60)
                val a = ri(3, 9); val b = ri(3, 9)
                val prod = n * a
                // Pads prod up to the next multiple of b, then adds 0–3 extra multiples of b;
                // n=10, a=4, b=6, extra 0: 40 + 2 = 42, res 7.
                val add = (b - prod % b) % b + ri(0, 3) * b
                // If prod is already a multiple of b and no extra is added, c is set to b so that
                // the added number is never 0.
                val c = if (add == 0) b else add
                val res = (prod + c) / b
                val total = res * b
                q("back", "一个数先乘 $a，再加 $c，然后除以 $b，结果是 $res。这个数是几？", n,
                    "倒着算：$res × $b = $total，减去 $c 得 ${total - c}，再除以 $a 得 $n")
            }
            8 -> { // 连续整数求和：n×(n+1)÷2 或连续奇数求和 n²
                if (ri(0, 1) == 0) {
                    val n = ri(40, 99)
                    q("sum", "1 + 2 + 3 + … + $n = ?", n * (n + 1) / 2,
                        "首尾配对：(1 + $n) × $n ÷ 2 = ${n * (n + 1) / 2}")
                } else {
                    val n = ri(15, 40)
                    q("odd", "1 + 3 + 5 + … + ${2 * n - 1} = ?", n * n,
                        "从 1 开始连续 $n 个奇数的和等于 $n × $n = ${n * n}")
                }
            }
            else -> { // 追及问题
                val step = ri(5, 9) * 10
                val total = ri(5, 15)
                val target = step * total
                // The speed gap t must divide the head start exactly, and the catch-up time must
                // fall in 3–60 minutes; step 50 and total 6 give 300, and t=20 gives 15.
                val t = (10..60).filter { target % it == 0 && target / it in 3..60 }.randomOrNull()
                if (t == null) return null
                val ans = target / t
                q("chase", "弟弟每分钟走 $step 米，先出发 $total 分钟后，哥哥以每分钟 ${step + t} 米去追。哥哥几分钟能追上弟弟？", ans,
                    "弟弟先走了 $step × $total = $target 米，哥哥每分钟追近 $t 米：$target ÷ $t = $ans 分钟")
            }
        }
    }
}
