/*
 * Runs MainActivity, ScanActivity and QuizActivity under Robolectric against a ParentServer on a
 * loopback port, covering pairing by code and by QR, onboarding steps, the parent PIN and panel,
 * uninstall, update status and quiz answers. Views are found by walking the decor view tree and
 * comparing TextView text exactly, so any change to label wording breaks a lookup. Activity
 * polling is posted with delays on the main looper, so tests move it with advance(), and
 * TestKit.waitUntil waits for work done on other threads. OwnerShadow supplies clearDeviceOwnerApp
 * for the uninstall test.
 */
package cc.galvevo.quiz.child

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.hardware.Camera
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.ParentServer

/** 启动页（J1–J5）与答题页（J7），对着服务端替身。 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: ParentServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        TestKit.reset()
        server = ParentServer.start(0)
    }

    @After fun tearDown() = server.stop()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /** 主线程时钟前进 ms，让 postDelayed 的轮询跑起来。 */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first, parent before children, with v itself included, so find returns the first match
     * in that order.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private fun View.find(text: String) = all(this).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
    private fun Activity.find(text: String) = window.decorView.find(text)
    /**
     * Asserting performClick's result checks that a click listener actually ran, not just that the
     * view exists.
     */
    private fun Activity.tap(text: String) = assertTrue(find(text)!!.performClick())
    /**
     * Each digit is a key labelled with that character, and "确定" submits; the pad must already be
     * open.
     */
    private fun MainActivity.typePin(pin: String) { val p = pad!!; (pin.map { "$it" } + "确定").forEach { p.find(it)!!.performClick() } }
    /** 设置面板里某一行（名称所在的那一排）的按钮。 */
    private fun MainActivity.rowButton(name: String, label: String) = (find(name)!!.parent as View).find(label)!!

    // J1：领码显示 → 家长确认 → 凭据落地、守护开启、回到主页
    @Test fun j1_pairByCodeEndsOnHome() {
        TestKit.pointAt(server)
        val a = main().get()
        // The pairing code is fetched in the background; six characters means it has arrived and
        // been shown.
        assertTrue(TestKit.waitUntil { a.codeView?.text?.length == 6 })
        assertEquals(MainActivity.pairCode, a.codeView!!.text.toString())
        val dev = server.confirm(MainActivity.pairCode)
        // Each check moves the looper one second so the delayed status poll runs, with 10 seconds
        // allowed for the confirmation to land.
        assertTrue(TestKit.waitUntil(10_000) { advance(1000); !a.bindMode })
        assertEquals(dev.getString("id"), Prefs.deviceId)
        assertTrue(Prefs.bound && Prefs.enabled)
        assertEquals(dev.getLong("configVersion"), Prefs.configVersion)
        // A finished pairing also starts the guard service.
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNotNull(a.find("家长"))
        assertNull(a.find(MainActivity.pairCode))
    }

    // J1：本地有效期过了就换新码，旧码的轮询作废；连不上服务器时提示重试
    @Test fun j1_expiredCodeIsReplacedAndOfflineShowsRetry() {
        TestKit.pointAt(server)
        val a = main().get()
        assertTrue(TestKit.waitUntil { a.codeView?.text?.length == 6 })
        val old = MainActivity.pairCode
        // Setting the expiry to 0 makes the next poll treat the code as expired and request a new
        // one.
        MainActivity.pairExpires = 0L
        assertTrue(TestKit.waitUntil { advance(1000); MainActivity.pairCode != old && a.codeView!!.text.toString() == MainActivity.pairCode })
        // Confirming the replaced code must not bind, because the poll for the old code no longer
        // counts.
        server.confirm(old)
        // Six one-second steps with short real sleeps give any leftover poll of the old code time
        // to run and come back.
        repeat(6) { advance(1000); Thread.sleep(100) }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Prefs.bound)

        val dead = ParentServer.start(0).let { val u = it.url(); it.stop(); u }   // 端口上已没人听
        // Binding with only a server URL points the next MainActivity at the dead port, where
        // fetching a code fails.
        TestKit.provision("bind", TestKit.b64(JSONObject().put("server", dead)))
        val b = main().get()
        assertTrue(TestKit.waitUntil { b.bindTip!!.text.startsWith("连不上服务器") })
        // When the server cannot be reached, no code is shown, only the retry tip.
        assertEquals("", b.codeView!!.text.toString())
    }

    // J2：相机帧里是家长端的二维码 → 绑定，回到启动页时离开配对
    @Test fun j2_qrFrameBinds() {
        TestKit.pointAt(server)
        val main = main()
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)     // 首次授权：随即打开相机
        // Delivering the grant result directly makes the activity open the camera, as it would
        // after the first permission prompt.
        scan.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(scan.find("把家长端的二维码对准摄像头"))
        val cam = Camera.open()
        fun frame(text: String, mask: Int = 0): ByteArray {
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240, mapOf(EncodeHintType.QR_MASK_PATTERN to mask))
            // The preview size is set to the matrix size so the scanner reads the frame with the
            // right width and height.
            cam.parameters = cam.parameters.apply { setPreviewSize(m.width, m.height) }
            // NV21：前 w*h 字节是亮度，黑 0 白 255
            return ByteArray(m.width * m.height * 3 / 2) { i -> if (i < m.width * m.height && m[i % m.width, i / m.width]) 0 else -1 }
        }
        // A decoded six-digit pairing code is not a binding credential and leaves the device
        // unbound.
        scan.onPreviewFrame(frame("123456"), cam)            // 配对码不是绑定凭据
        assertFalse(Prefs.bound)
        val qr = server.newDevice()
        // zxing 偶尔认不出完美的合成帧；相机的下一帧总有不同，这里换掩码再给
        (0..7).forEach { scan.onPreviewFrame(frame(qr.toString(), it), cam) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Prefs.bound && Prefs.enabled)
        assertEquals(qr.getString("i"), Prefs.deviceId)
        assertEquals(MainActivity::class.java.name, shadowOf(scan).nextStartedActivity.component!!.className)
        assertTrue(scan.isFinishing)
        // Pausing and resuming makes MainActivity recheck Prefs, which ends pairing mode and shows
        // the home page.
        main.pause().resume()
        assertFalse(main.get().bindMode)
        assertNotNull(main.get().find("家长"))
    }

    // J3：每项的状态与标题；点一项打开它的系统设置页；「我已设置」；进度事件每项一次
    @Test fun j3_homeShowsStepsAndOpensSettings() {
        TestKit.bindNew(server)
        ShadowSettings.setCanDrawOverlays(true)
        val ctl = main(); val a = ctl.get()
        // Each onboarding step is a Button whose text ends with its title and starts with a ✗ or ✓
        // mark.
        val rows = Onboard.STEPS.map { s -> all(a.window.decorView).filterIsInstance<Button>().first { it.text.endsWith(Onboard.title(s)) } }
        // Only overlay permission was granted, so only the second step is ✓.
        assertEquals(listOf("✗", "✓", "✗", "✗", "✗"), rows.map { it.text.take(1) })
        assertNotNull(a.find("无障碍 ✗  悬浮窗 ✓  电池 ✗  设备管理器 ✗  设备所有者 ✗  安全设置 ✗"))
        // Clicks every row in order and keeps the intent each one starts, so the action list below
        // matches Onboard.STEPS.
        val started = rows.map { it.performClick(); shadowOf(a).nextStartedActivity }
        assertEquals(listOf(Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS), started.map { it.action })
        // The overlay settings intent is scoped to this package through a package: URI.
        assertEquals("package:${a.packageName}", started[1].dataString)
        assertEquals(ComponentName(a, AdminReceiver::class.java),
            started[3].getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))

        // "我已设置" lets the user confirm the autostart step by hand, since that step has no state
        // the app can read.
        a.tap("我已设置")
        assertNotNull(a.find("✓ " + Onboard.title("autostart")))
        ctl.pause()
        // Leaving the activity records the step in obLeftStep; here that is accessibility.
        assertEquals("accessibility", Prefs.extString("obLeftStep"))
        // The extra resume and pause cycles check that each perm_ok event is logged once per step,
        // not once per resume.
        ctl.resume().pause().resume()
        val ev = Prefs.takeEvents()
        val ok = (0 until ev.length()).map { ev.getJSONObject(it) }.filter { it.getString("type") == "perm_ok" }.map { it.getString("detail") }
        assertEquals(listOf("overlay", "autostart"), ok)
    }

    // J4：首次设密码要输两遍且一致；之后错的被拒，对的开面板并给十分钟免密
    @Test fun j4_parentPin() {
        TestKit.bindNew(server)
        val a = main().get()
        a.tap("家长")
        // The pad's tag holds its prompt, which tells first-time setup, confirmation and entry
        // apart.
        assertEquals("设置家长密码", a.pad!!.tag)
        a.typePin("1234")
        assertEquals("再输一次", a.pad!!.tag)
        // A second entry that does not match is rejected: no PIN is saved and the pad stays on the
        // confirm prompt.
        a.typePin("9999")
        assertFalse(Prefs.hasPin)
        assertEquals("再输一次", a.pad!!.tag)
        a.typePin("1234")
        assertNull(a.pad)
        assertTrue(Prefs.checkPin("1234"))
        assertNotNull(a.find("家长设置"))

        // Clearing adminUntil removes the grace period set by the first PIN entry, so the next
        // open asks for the PIN again.
        Prefs.adminUntil = 0L
        a.tap("返回"); a.tap("家长")
        a.typePin("0000")
        assertEquals("输入家长密码", a.pad!!.tag)
        assertNull(a.find("家长设置"))
        a.typePin("1234")
        assertNull(a.pad)
        assertNotNull(a.find("家长设置"))
        // A correct PIN grants more than nine minutes, meaning the ten-minute grace measured from
        // now.
        assertTrue(Prefs.adminUntil > System.currentTimeMillis() + 9 * 60_000L)
        a.tap("返回"); a.tap("家长")                          // 十分钟内直接进
        assertNull(a.pad)
        assertNotNull(a.find("家长设置"))
    }

    // J5：步进有界、难度、科目至少留一个、朗读开关、每次改动待上传；改密码后留在面板
    @Test fun j5_parentPanel() {
        TestKit.bindNew(server)
        Prefs.setPin("1111")
        // A live grace period opens the panel without the pad.
        Prefs.adminUntil = System.currentTimeMillis() + 60_000L
        // Grade 9 is set so the next "+" shows the upper bound holding.
        Prefs.grade = 9
        Prefs.subjects = setOf("math")
        val a = main().get()
        a.tap("家长")
        // One "+" moves the interval to 20 minutes, updates the label and marks the change for
        // upload.
        a.rowButton("弹题间隔", "+").performClick()
        assertEquals(20, Prefs.intervalMin)
        assertNotNull(a.find("20 分钟"))
        assertTrue(Prefs.localDirty)
        a.rowButton("年级", "+").performClick()
        assertEquals(9, Prefs.grade)
        assertNotNull(a.find("9 年级"))
        a.rowButton("未答完自动放行", "−").performClick()
        assertEquals(20, Prefs.autoReleaseMin)

        a.tap("难")
        assertEquals(3, Prefs.difficulty)
        assertEquals(Typeface.DEFAULT_BOLD, a.find("难")!!.typeface)
        assertEquals(Typeface.DEFAULT, a.find("正常")!!.typeface)

        // Tapping the only selected subject would leave none, so it is refused with a toast.
        a.tap("数学")
        assertEquals(setOf("math"), Prefs.subjects)
        assertEquals("至少留一个科目", ShadowToast.getTextOfLatestToast())
        a.tap("语文")
        assertEquals(setOf("math", "chinese"), Prefs.subjects)

        all(a.window.decorView).filterIsInstance<Switch>().single().performClick()
        // The single Switch is the voice toggle; turning it off adds the current grade, 9, to
        // voiceOff.
        assertEquals(setOf(9), Prefs.voiceOff)

        a.tap("修改家长密码")
        // Changing the PIN takes two matching entries and then returns to the panel, not home.
        a.typePin("5678"); a.typePin("5678")
        assertNull(a.pad)
        assertTrue(Prefs.checkPin("5678"))
        assertNotNull(a.find("家长设置"))
    }

    // J5：服务端答得慢时连点三下：标签、Prefs 与服务端存的配置都停在最后一下（改密码同路）
    @Test fun j5_quickChangesDuringSlowSyncAllGoUp() {
        // Starting GuardService and joining its first sync gets that sync out of the way before
        // the server is slowed.
        val id = TestKit.bindNew(server).getString("i")
        Prefs.adminUntil = System.currentTimeMillis() + 60_000L
        Prefs.questionsPerRound = 10
        Robolectric.buildService(GuardService::class.java).create()
        shadowOf(Looper.getMainLooper()).idle(); TestKit.join("sync")
        val a = main().get()
        a.tap("家长")
        // Each request then takes a second, so the three presses, 300 ms apart, land while an
        // upload is still running.
        server.delayMs = 1000
        repeat(3) { a.rowButton("每轮题数", "−").performClick(); Thread.sleep(300) }
        TestKit.join("sync")
        // Ten minus three presses gives 7, and the label, Prefs and the server config must all
        // show that last value.
        assertNotNull(a.rowButton("每轮题数", "7 题"))
        assertEquals(7, Prefs.questionsPerRound)
        assertEquals(7, server.device(id).getJSONObject("config").getInt("questionsPerRound"))
        // localDirty is clear only because the change made during the slow upload was sent in a
        // later sync.
        assertFalse(Prefs.localDirty)
    }

    // J5：卸载（过了密码）先交出设备所有者与设备管理器、解除防卸载，再向安装器请求卸载
    @Config(shadows = [OwnerShadow::class])
    @Test fun j5_uninstallGivesUpOwnerAndAdmin() {
        TestKit.bindNew(server)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(app, AdminReceiver::class.java)
        shadowOf(dpm).setDeviceOwner(admin)   // 也激活了设备管理器
        // Policy.apply blocks uninstalling, so the uninstall path has something to undo.
        Policy.apply(app)
        assertTrue(dpm.isUninstallBlocked(null, app.packageName))
        Prefs.setPin("1234")
        val a = main().get()
        a.tap("家长"); a.typePin("1234")
        a.tap("卸载")
        // The uninstall tap gives up device owner and admin and lifts the block before asking
        // PackageInstaller; the last check finds the recorded uninstall request.
        assertFalse(Policy.isAdmin(app) || Policy.isDeviceOwner(app))
        assertFalse(dpm.isUninstallBlocked(null, app.packageName))
        assertNotNull(shadowOf(app.packageManager.packageInstaller).getLastUninstalledStatusReceiver(app.packageName))
    }

    // J12：用户取消了安装：主页说已取消，不说更新失败
    @Test fun j12_cancelledUpdateShownOnHome() {
        TestKit.bindNew(server)
        // An update code above the installed version is what makes the home page show update
        // status.
        Prefs.updCode = Updater.ownVersion(app) + 1
        // STATUS_FAILURE_ABORTED means the user dismissed the install, which the home page reports
        // as cancelled.
        InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        assertNotNull(main().get().find("已取消安装新版本"))
    }

    // J7：答对减一，答错加一但不超过 maxQueue
    @Test fun j7_quizAnsweredRightAndWrong() {
        // With maxQueue 2, a wrong answer cannot push the queue past 2.
        Prefs.queue = 2
        Prefs.maxQueue = 2
        val a = Robolectric.buildActivity(QuizActivity::class.java).setup().get()
        // 选项按钮：读题键之后的四个
        fun options() = all(a.window.decorView).filterIsInstance<Button>().drop(1).take(4)
        fun q() = Question.fromJson(JSONObject(Prefs.currentQ!!))
        // A right answer lowers the queue from 2 to 1.
        options()[q().answer].performClick()
        assertEquals(1, Prefs.queue)
        // Advancing two seconds lets the next question load before the wrong answer.
        advance(2000)
        // Adding 1 modulo the option count always picks a wrong option.
        options()[(q().answer + 1) % q().options.size].performClick()
        assertEquals(2, Prefs.queue)
        // A second wrong answer leaves the queue capped at 2, so the quiz stays pending.
        advance(6000)
        options()[(q().answer + 1) % q().options.size].performClick()
        assertEquals(2, Prefs.queue)
        assertTrue(Quiz.pending())
    }
}

/** Robolectric 的设备策略影子没有 clearDeviceOwnerApp：补上，让设备所有者真被清掉。 */
@Implements(DevicePolicyManager::class)
class OwnerShadow : ShadowDevicePolicyManager() {
    /**
     * The field is set with a null receiver, which works on a static field, and that clears the
     * owner for every later lookup.
     */
    @Implementation protected fun clearDeviceOwnerApp(pkg: String) =
        ShadowDevicePolicyManager::class.java.getDeclaredField("deviceOwner").run { isAccessible = true; set(null, null) }
}
