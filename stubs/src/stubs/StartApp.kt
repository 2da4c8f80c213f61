/*
 * 启动命令（README）：在 Robolectric 里按清单启动应用（Application，再到启动器 Activity），
 * 先经应用自己的设置入口（ProvisionProvider bind，只带 server）指向本机的服务端替身，
 * 然后打印屏幕上显示的文字。-Dconfirm=true 时再替家长确认配对码，打印绑定后的首页。
 */
package stubs

import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cc.galvevo.quiz.child.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val server = ParentServer.start(Integer.getInteger("port", 0))
        try {
            val app = RuntimeEnvironment.getApplication()
            Robolectric.setupContentProvider(cc.galvevo.quiz.child.ProvisionProvider::class.java, "cc.galvevo.quiz.child.provision")
            val arg = Base64.encodeToString(JSONObject().put("server", server.url()).toString().toByteArray(), Base64.NO_WRAP)
            app.contentResolver.call(Uri.parse("content://cc.galvevo.quiz.child.provision"), "bind", arg, null)
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val act = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            settle { MainActivity.pairCode.isNotEmpty() }
            println("== 服务端替身 ${server.url()} ==\n" + screen(act.window.decorView))
            if (java.lang.Boolean.getBoolean("confirm")) {
                server.confirm(MainActivity.pairCode)
                settle { !act.bindMode }
                println("== 家长确认配对码后 ==\n" + screen(act.window.decorView))
            }
        } finally { server.stop() }
    }

    /** 跑主线程消息、等后台网络线程，最多 15 秒。 */
    private fun settle(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end && !cond()) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); Thread.sleep(50) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** 按界面顺序列出可见的文字。 */
    private fun screen(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> v.text.toString().takeIf { it.isNotBlank() }?.let { "  $it\n" } ?: ""
        v is ViewGroup -> (0 until v.childCount).joinToString("") { screen(v.getChildAt(it)) }
        else -> ""
    }
}
