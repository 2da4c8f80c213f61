/*
 * Exercises shell provisioning, self-update, diagnostics upload and voice clips against a
 * ParentServer on a loopback port. bind() creates a device on the server, gives it a grade-5
 * config and sends its server URL, credentials, config and configVersion to the "bind" provision
 * call as base64 JSON, the same route a shell content call takes. Background work runs on named
 * threads ("diag", "voice") that tests join before checking the server or the spoken text.
 */
package cc.galvevo.quiz.child

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.ParentServer

/** J11、J12、J13、J15：对着回环端口上的服务端替身跑。 */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private lateinit var server: ParentServer
    private val ctx: Application get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        TestKit.reset()
        server = ParentServer.start(0)
    }

    @After fun tearDown() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** 像 `content call --method bind` 一样绑定替身上的新设备（带家长设的配置），返回设备 id。 */
    private fun bind(): String {
        val qr = server.newDevice()
        val id = qr.getString("i")
        // After this one setConfig the device's configVersion is 2, which j11 asserts after
        // binding.
        server.setConfig(id, JSONObject().put("grade", 5))
        val dev = server.device(id)
        val j = JSONObject().put("server", qr.getString("s")).put("deviceId", id).put("deviceToken", qr.getString("t"))
            .put("config", dev.getJSONObject("config")).put("configVersion", dev.getLong("configVersion"))
        // The bind call answers with a result field that must read "ok".
        assertEquals("ok", TestKit.provision("bind", TestKit.b64(j)).getString("result"))
        return id
    }

    private fun join(name: String) = TestKit.join(name)

    @Test fun j11_shellProvisioning() {
        shadowOf(ctx).clearStartedServices() // 应用启动时已拉起过守护，只看 bind 这次
        val id = bind()
        assertEquals(server.url(), Prefs.server)
        assertEquals(id, Prefs.deviceId)
        assertTrue(Prefs.bound && Prefs.enabled)
        assertEquals(5, Prefs.grade)
        assertEquals(2L, Prefs.configVersion)
        idle()
        assertEquals(GuardService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)

        // "quiz" queues at least one question and "unlock" empties the queue; each idle lets the
        // posted work run.
        TestKit.provision("quiz"); idle()
        assertTrue(Prefs.queue > 0)
        TestKit.provision("unlock"); idle()
        assertEquals(0, Prefs.queue)

        val st = JSONObject(TestKit.provision("status").getString("status"))
        assertTrue(st.getBoolean("bound"))
        // An unknown method name is rejected with IllegalArgumentException, not ignored.
        assertThrows(IllegalArgumentException::class.java) { TestKit.provision("nope") }
    }

    @Test fun j11_onlyShellRootOrSelfMayCall() {
        ShadowBinder.setCallingUid(10_999)
        // A call from uid 10_999 is refused with SecurityException before any method runs.
        assertThrows(SecurityException::class.java) { TestKit.provision("status") }
    }

    @Test fun j11_bindWithOnlyServerKeepsCredentials() {
        bind()
        val token = Prefs.deviceToken
        val j = JSONObject().put("server", "http://127.0.0.1:1")
        // The JSON carries only a server URL.
        TestKit.provision("bind", TestKit.b64(j))
        assertEquals("http://127.0.0.1:1", Prefs.server)
        assertEquals(token, Prefs.deviceToken)
        // A server-only bind keeps the token but resets configVersion to 0.
        assertEquals(0L, Prefs.configVersion)
    }

    @Test fun j12_selfUpdate() {
        bind()
        val code = Updater.ownVersion(ctx) + 1
        // A 500-byte payload is dropped: no update state and no file.
        server.setApk(code, "9.9", ByteArray(500)) // 太小，不像安装包：丢弃
        Updater.check(ctx)
        assertEquals("", Prefs.updState)
        assertFalse(File(ctx.filesDir, "update.apk").exists())

        val apk = ByteArray(12_000) { it.toByte() }
        server.setApk(code, "9.9", apk)
        // A 12,000-byte payload is accepted; it is written byte for byte to update.apk and opens
        // one PackageInstaller session for this package.
        Updater.check(ctx)
        assertEquals("ready", Prefs.updState)
        assertArrayEquals(apk, File(ctx.filesDir, "update.apk").readBytes())
        assertEquals(ctx.packageName, ctx.packageManager.packageInstaller.allSessions.single().appPackageName)

        val r = InstallReceiver()
        r.onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        assertEquals("cancelled", Prefs.updState)
        // Other failures record "failed" along with the installer's message, unlike the aborted
        // case, which records "cancelled".
        r.onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "空间不足"))
        assertEquals("failed", Prefs.updState)
        assertEquals("空间不足", Prefs.updMsg)
    }

    @Test fun j13_diagnosticsOnChangePeriodOrForce() {
        val id = bind()
        fun reasons(): List<String> = server.device(id).getJSONArray("diag").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("reason") } }

        Diag.uploadAsync(ctx, "x"); join("diag")
        assertEquals(listOf("x"), reasons())
        // A repeat upload with the same reason and nothing new is skipped.
        Diag.uploadAsync(ctx, "x"); join("diag")
        assertEquals(listOf("x"), reasons())
        // Moving diagAt seven hours back makes the periodic upload due; the forced one goes up
        // regardless.
        Prefs.diagAt = System.currentTimeMillis() - 7 * 3_600_000L
        Diag.uploadAsync(ctx, "periodic"); join("diag")
        Diag.uploadAsync(ctx, "manual", force = true); join("diag")
        assertEquals(listOf("x", "periodic", "manual"), reasons())
    }

    @Test fun j15_clipsFromServerElseTts() {
        bind()
        val text = "水在多少摄氏度时结冰？"
        Voice.init(ctx)
        // 索引在后台下载；出题时 QuizView 也是这样 refresh
        for (i in 0 until 100) { if (Voice.hasRecording(text)) break; Voice.refresh(); Thread.sleep(100) }
        assertTrue(Voice.hasRecording(text))
        val key = Voice.part(text)!!.keys!!.single()
        // The fetched clip must match the server's audio file byte for byte.
        assertArrayEquals(File("stubs/data/audio/$key").readBytes(), Voice.fetch(key)!!.readBytes())

        // 没有录音的文字：交给 TTS（让引擎回报中文可用）
        val plain = "小明有几个苹果？"
        val part = Voice.part(plain)!!
        // No recorded clip for this text, so its part carries no keys and goes to text-to-speech.
        assertNull(part.keys)
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE)
        // Reads Speech's static tts field through reflection to reach the engine it created.
        val tts = Speech::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(null) as TextToSpeech
        // The init callback is fired by hand with SUCCESS so the engine counts as ready before say
        // is called.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        Voice.say(listOf(part)); join("voice"); idle()
        // The plain text reaches the engine unchanged.
        assertEquals(plain, shadowOf(tts).lastSpokenText)
    }
}
