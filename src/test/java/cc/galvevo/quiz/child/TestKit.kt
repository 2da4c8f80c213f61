/*
 * Shared test helpers that reset the app's singletons to a fresh state, pump the Robolectric main
 * looper until a condition holds, and call the app's provisioning content provider the way a shell
 * call would. Each test calls reset from @Before before anything else. pointAt and bindNew both go
 * through provision with a Base64 JSON argument, and bindNew also passes the device id and token
 * that ParentServer.newDevice creates.
 */
package cc.galvevo.quiz.child

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ParentServer

/** 测试共用：主线程空转等待、经 ProvisionProvider 绑定到服务端替身。 */
object TestKit {
    /**
     * A getter, so each access returns the Application of the test now running instead of one
     * captured once.
     */
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Robolectric 在同一沙箱里复用类，单例会带着上一个测试的状态（Prefs 仍指向旧的
     * SharedPreferences）。每个测试的 @Before 调它：单例重新指向本测试的 Application。
     */
    fun reset() {
        // Sets a declared field by reflection after making it accessible, so private fields of the
        // singleton objects can be reset. getDeclaredField throws if the name is not declared on
        // that exact class.
        fun set(o: Any, name: String, v: Any?) = o.javaClass.getDeclaredField(name).let { it.isAccessible = true; it.set(o, v) }
        set(Prefs, "sp", ctx.getSharedPreferences("qt", Context.MODE_PRIVATE))
        Subjects.ctx = ctx
        Voice.dir = java.io.File(ctx.filesDir, "voice").apply { mkdirs() }
        set(Voice, "fetchedAt", 0L)
        QuestionBank.invalidate()
        Overlay.hide()
        Quiz.userActive()
        (Report.javaClass.getDeclaredField("last").also { it.isAccessible = true }.get(Report) as HashMap<*, *>).clear()
        set(Updater, "lastCheck", 0L); set(Updater, "lastPrompt", 0L)
        GuardService.instance = null
        GuardA11yService.instance = null
        MainActivity.visible = false
    }

    /** 反复跑主线程消息并稍等后台线程，直到 cond 成立；超时返回 false。 */
    fun waitUntil(ms: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Runs every message already queued on the paused main looper, so callbacks that
            // background threads posted are delivered before cond is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return cond()
    }

    /** 等应用自己起的同名后台线程跑完。 */
    fun join(name: String) = Thread.getAllStackTraces().keys.filter { it.name == name }.forEach { it.join(20_000) }

    /** 视图树里的全部按钮。 */
    fun buttons(v: View): List<Button> = when (v) {
        is Button -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** 像 shell 一样调用 `content call --method <m>`。 */
    fun provision(method: String, arg: String? = null): Bundle {
        // Registering on every call gives each call a freshly created provider under this
        // authority.
        Robolectric.setupContentProvider(ProvisionProvider::class.java, "cc.galvevo.quiz.child.provision")
        // The !! makes a null result from call fail the test at once.
        return ctx.contentResolver.call(Uri.parse("content://cc.galvevo.quiz.child.provision"), method, arg, null)!!
    }

    /** 只指向服务端替身（未绑定），即应用自己的设置入口 bind {server}。 */
    fun pointAt(server: ParentServer) = provision("bind", b64(JSONObject().put("server", server.url())))

    /** 绑定一台新设备：家长端生成凭据，经 bind 落地。 */
    fun bindNew(server: ParentServer): JSONObject {
        // The keys s, i and t hold the server URL, device id and token that newDevice puts in the
        // payload.
        val qr = server.newDevice()
        provision("bind", b64(JSONObject().put("server", qr.getString("s"))
            .put("deviceId", qr.getString("i")).put("deviceToken", qr.getString("t"))))
        return qr
    }

    /**
     * NO_WRAP keeps the encoding on one line with no trailing newline, as a single shell argument
     * needs.
     */
    fun b64(j: JSONObject): String = Base64.encodeToString(j.toString().toByteArray(), Base64.NO_WRAP)
}
