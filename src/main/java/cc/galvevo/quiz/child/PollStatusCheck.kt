/*
 * Sends one pairing status request, then handles the result on the UI thread: bound finishes
 * binding, expired or a 404 restarts pairing, and anything else updates the tip and schedules the
 * next poll.
 */
package cc.galvevo.quiz.child

import org.json.JSONObject

/** 扫码绑定的轮询单位：去服务端问一次状态，已绑就落地，否则继续轮询。
 *  404 与过期同样处理，换一个新码重来。 */
internal class PollStatusCheck(private val activity: MainActivity, private val code: String, private val secret: String, private val gen: Int) : () -> Unit {
    override fun invoke() {
        // runCatching turns a network error into a failure result, so the UI step can still choose
        // between retrying and restarting.
        val r = runCatching {
            Net.request("POST", "/api/pair/status",
                JSONObject().put("code", code).put("secret", secret), 10_000)
        }
        activity.runOnUiThread {
            // Drops stale replies: once bind mode ends, the activity is finishing, or gen no
            // longer matches pairGen, this reply does nothing.
            if (!activity.bindMode || gen != activity.pairGen || activity.isFinishing) return@runOnUiThread
            val resp = r.getOrNull()
            when {
                resp?.optString("state") == "bound" -> activity.onBound(resp)
                resp?.optString("state") == "expired" -> activity.startPair()
                r.exceptionOrNull()?.message?.startsWith("HTTP 404") == true -> activity.startPair()
                else -> {
                    // 网络失败不中断，继续轮询。
                    activity.bindTip?.text = if (r.isFailure) "网络不稳，正在重试…" else "等待家长扫码…"
                    activity.poll(gen)
                }
            }
        }
    }
}
