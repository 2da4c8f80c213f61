/*
 * Performs one pairing status check. The request runs on the calling thread, and any exception is
 * captured in a Result. The handling is then posted to the UI thread, where the outcome either
 * finishes binding, restarts pairing, or calls poll(gen) to schedule the next check. The gen value
 * ties each task to one pairing attempt.
 */
package cc.galvevo.quiz.child

import org.json.JSONObject

/** 配对页轮询的一次 /status：已绑定→完成绑定；过期或 404→重新领码；其它情况继续 poll。 */
class PollStatusTask(
    private val activity: MainActivity,
    private val code: String,
    private val secret: String,
    private val gen: Int,
) : Runnable {

    override fun run() {
        val res = runCatching {
            Net.request("POST", "/api/pair/status", JSONObject().put("code", code).put("secret", secret), 10000)
        }
        activity.runOnUiThread { handle(res) }
    }

    private fun handle(res: Result<JSONObject>) {
        // A reply is dropped if pairing mode has ended, a newer attempt has changed pairGen, or
        // the activity is finishing. This stops an old poll from rebinding or restarting.
        if (!activity.bindMode || gen != activity.pairGen || activity.isFinishing) return
        val msg = res.getOrNull()
        if (msg != null && msg.optString("state") == "bound") {
            activity.onBound(msg); return                       // 已绑定
        }
        if (msg != null && msg.optString("state") == "expired") {
            activity.startPair(); return                        // 服务端返回过期 → 重领
        }
        // Only failures whose message starts with "HTTP 404" trigger a new code; other errors fall
        // through to a retry.
        if (res.exceptionOrNull()?.message?.startsWith("HTTP 404") == true) {
            activity.startPair(); return                        // 404 → 重领
        }
        // The tip tells a network failure apart from a normal reply where the parent has not yet
        // scanned.
        activity.bindTip?.text = if (res.isFailure) "网络不稳，正在重试…" else "等待家长扫码…"
        activity.poll(gen)                                      // 其余情况继续轮询
    }
}
