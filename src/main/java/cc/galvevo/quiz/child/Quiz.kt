/*
 * Keeps the quiz round state in Prefs and updates it as answers arrive. trigger starts a round
 * when the queue is empty, and current either resumes the stored question or picks a new one.
 * answer and answerInput both go through record, which logs the answer, moves the queue and calls
 * finish at zero. Repeated timeout releases are counted so prompting can pause on an unattended
 * device.
 */
package cc.galvevo.quiz.child

import android.content.Context
import org.json.JSONObject

// 答题状态：queue>0 即待答；答对 -1，答错 +1 并封顶，归零结束
object Quiz {
    fun pending() = Prefs.queue > 0

    // 触发一轮：归零→发起新轮；否则只唤守护服务
    fun trigger(ctx: Context, n: Int = Prefs.questionsPerRound) {
        if (Prefs.queue <= 0) {
            // Once the trial is over, no round starts and only the watched-time counter is reset.
            if (Prefs.trialOver) { Prefs.watchedSec = 0; return }
            if (!Prefs.trialActive) { Prefs.trialLeft -= 1; Prefs.roundsUnreported += 1 }   // 仅正式会话计数
            Prefs.currentQ = null
            Prefs.quizStartedAt = System.currentTimeMillis()
            // A requested count below 1 still gives a one-question round. A round already running
            // is left unchanged, and the service is only kicked.
            Prefs.queue = n.coerceAtLeast(1)
        }
        GuardService.kick(ctx)
    }

    // 连续超时释放 2 次后暂停弹题；有人作答即恢复(见 userActive)。
    @Volatile private var idleTimeouts = 0
    @Volatile private var idlePaused = false
    fun idlePaused() = idlePaused
    fun onTimeoutRelease() {
        // The counter keeps rising past 2, but only the first crossing reports the event.
        // userActive resets both values.
        if (++idleTimeouts >= 2 && !idlePaused) {
            idlePaused = true
            Report.event("idle_paused", "设备连续无人答题，已暂停弹题，有人使用后自动恢复", 0)
        }
    }
    fun userActive() { idleTimeouts = 0; idlePaused = false }

    // 一轮超过「未答完自动释放」分钟即判超时
    fun timedOut(): Boolean {
        val min = Prefs.autoReleaseMin
        if (min <= 0 || Prefs.queue <= 0) return false
        val start = Prefs.quizStartedAt
        if (start <= 0) return false
        // Example: with autoReleaseMin 10, the round times out once more than 600000 ms have
        // passed since it started.
        return System.currentTimeMillis() - start > min * 60_000L
    }

    fun current(ctx: Context): Question {
        // 当前题还没答完时直接续上；解析失败则重新抽题
        Prefs.currentQ?.let { json ->
            runCatching { return Question.fromJson(JSONObject(json)) }
        }
        return QuestionBank.pick(ctx).also { Prefs.currentQ = it.toJson().toString() }
    }

    fun answer(q: Question, idx: Int): Boolean {
        userActive()   // 答题 = 设备有人使用，终止连续超时暂停
        // An out-of-range index records an empty pick and counts as wrong, because it cannot equal
        // q.answer.
        val picked = q.options.getOrElse(idx) { "" }
        return record(q, picked, idx == q.answer)
    }

    fun answerInput(q: Question, input: String): Boolean {
        if (input.isNotEmpty()) userActive()   // 空输入(超时收卷)不算有人在用
        // 前导 0 不影响数值：兼容 03 / 3 / 003
        val userNum = input.trimStart('0').ifEmpty { if (input.isEmpty()) "" else "0" }
        return record(q, input.ifEmpty { "超时" }, userNum.isNotEmpty() && userNum == q.numeric)
    }

    private fun record(q: Question, picked: String, ok: Boolean): Boolean {
        WrongBook.record(q, ok)
        val obj = JSONObject().put("qid", q.id).put("subject", q.subject)
            .put("grade", q.grade).put("q", q.q).put("picked", picked).put("correct", ok)
            .put("ts", System.currentTimeMillis())
        Prefs.addAnswer(obj)
        Prefs.currentQ = null
        var nq = Prefs.queue
        // Example: with queue 3 and maxQueue 5, one wrong answer gives 4, and two more give 5,
        // where it stays. A right answer at 3 gives 2.
        if (ok) nq -= 1 else { nq += 1; nq = minOf(nq, Prefs.maxQueue) }   // 答错封顶 maxQueue
        Prefs.queue = nq
        if (Prefs.queue <= 0) finish()
        return ok
    }

    fun finish() {
        Prefs.queue = 0; Prefs.currentQ = null
        Prefs.quizStartedAt = 0L
        Prefs.watchedSec = 0
    }
}
