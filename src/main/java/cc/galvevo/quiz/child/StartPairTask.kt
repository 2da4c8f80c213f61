/*
 * Requests a new pairing code, sending the device manufacturer and model. On the UI thread, a
 * success stores the code and secret in MainActivity's shared fields, shows them, and starts
 * polling under the same gen. A failure clears the shown code and schedules another attempt after
 * 10 seconds.
 */
package cc.galvevo.quiz.child

import android.os.Build
import org.json.JSONObject

/** 绑定页创建二维码的请求：领验证码 + secret，显示二维码并开始轮询。失败 10 秒后重试。 */
class StartPairTask(private val activity: MainActivity, private val gen: Int) : Runnable {

    override fun run() {
        val res = runCatching {
            Net.request("POST", "/api/pair/start", JSONObject().put("model", Build.MANUFACTURER + " " + Build.MODEL), 10000)
        }
        activity.runOnUiThread { handle(res) }
    }

    private fun handle(res: Result<JSONObject>) {
        // This is the same staleness guard as in polling: a superseded attempt changes nothing.
        if (!activity.bindMode || gen != activity.pairGen || activity.isFinishing) return
        if (res.isSuccess) {
            val msg = res.getOrThrow()
            MainActivity.pairCode = msg.getString("code")
            MainActivity.pairSecret = msg.getString("secret")
            // The expiry is set locally to nine minutes from now rather than read from the reply.
            MainActivity.pairExpires = System.currentTimeMillis() + 9 * 60_000L
            activity.showCode()
            activity.poll(gen)
        }
        if (res.isFailure) {
            activity.codeView?.text = "" // 清旧码（若有），不留陈旧验证码
            activity.bindTip?.text = "连不上服务器，请检查网络，10 秒后自动重试"
            // The retry checks bindMode and pairGen again when it fires, so a cancelled or
            // superseded attempt is not restarted.
            activity.h.postDelayed({ if (activity.bindMode && gen == activity.pairGen) activity.startPair() }, 10_000L)
        }
    }
}
