/*
 * Checks Policy, the boot receiver, the bundled question fallback and the parent PIN pad directly,
 * without a server. Provisioning requests go through TestKit.provision by method name. call() then
 * idles the main looper so that work posted there has run before the asserts. status() parses the
 * JSON string that the "status" call returns.
 */
package cc.galvevo.quiz.child

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Policy、开机拉起、内置题库、家长密码板（J6、J7、J9、J14）。 */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val a11yKey = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES

    @Before fun setUp() = TestKit.reset()

    private fun status() = JSONObject(TestKit.provision("status").getString("status"))
    private fun call(method: String) { TestKit.provision(method); shadowOf(Looper.getMainLooper()).idle() }

    // Policy 读真实的无障碍与悬浮窗状态，status（content call）照实报出
    @Test fun statusReportsA11yAndOverlay() {
        assertFalse(status().getBoolean("a11y")); assertFalse(status().getBoolean("overlay"))
        // The enabled list is colon-separated and has another app's service first, so a11yEnabled
        // has to find this service anywhere in the list, not only at the head.
        Settings.Secure.putString(app.contentResolver, a11yKey, "other.app/.Svc:cc.galvevo.quiz.child/.GuardA11yService")
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(status().getBoolean("a11y")); assertTrue(status().getBoolean("overlay"))
    }

    // J14：没有 WRITE_SECURE_SETTINGS 不动设置；有了就把本服务补回列表，别人的保留
    @Test fun applyHealsA11yOnlyWithSecureSettings() {
        Settings.Secure.putString(app.contentResolver, a11yKey, "other.app/other.app.Svc")
        // Without WRITE_SECURE_SETTINGS, apply leaves the secure setting as it was.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        call("apply")
        assertFalse(Policy.a11yEnabled(app))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        call("apply")
        assertTrue(Policy.a11yEnabled(app))
        // The other app's entry stays at the front, followed by a colon, which shows that this
        // service was appended and not swapped in.
        assertTrue(Settings.Secure.getString(app.contentResolver, a11yKey).startsWith("other.app/other.app.Svc:"))
    }

    // J14：设备所有者 apply 防卸载、锁定任务、禁 ADB、藏图标；release 全部撤销
    @Test fun ownerApplyThenRelease() {
        val admin = ComponentName(app, AdminReceiver::class.java)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val um = app.getSystemService(UserManager::class.java)!!
        // The launcher entry is a separate component named by string; hiding the icon changes that
        // component's enabled state.
        val icon = ComponentName(app, "cc.galvevo.quiz.child.Launcher")
        // These policies need device-owner rights, so the shadow is made to report this app's
        // admin as owner first.
        shadowOf(dpm).setDeviceOwner(admin)
        Prefs.lockAdb = true; Prefs.hideIcon = true
        call("apply")
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(icon))
        call("release")
        assertFalse(dpm.isUninstallBlocked(admin, app.packageName))
        assertEquals(0, dpm.getLockTaskPackages(admin).size)
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES))
        // Release returns the icon to DEFAULT, the manifest's own state, not to an explicit
        // ENABLED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getComponentEnabledSetting(icon))
    }

    // J9：5 年级历史没有题 → 就近取内置的 3 年级题
    @Test fun subjectFallsBackToBundledGrade() {
        // queue = 1 makes a question current. No grade-5 history question exists, so the nearest
        // bundled grade, 3, is used.
        Prefs.subjects = setOf("history"); Prefs.grade = 5; Prefs.queue = 1
        val q = Quiz.current(app)
        assertEquals("history", q.subject); assertEquals(3, q.grade)
        assertTrue(q.id.startsWith("history_3_")); assertEquals(4, q.options.size)
    }

    // J6：开机广播（清单里登记的接收器）拉起守护服务
    @Test fun bootStartsGuard() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Restricting the query to this package and using single() proves the manifest registers
        // exactly one receiver for boot.
        val rs = app.packageManager.queryBroadcastReceivers(Intent(boot).setPackage(app.packageName), 0)
        assertEquals(BootReceiver::class.java.name, rs.single().activityInfo.name)
        shadowOf(app).clearStartedServices()     // App.onCreate 已拉过一次
        BootReceiver().onReceive(app, boot)
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        // The receiver stores the action it was started with, and here it is BOOT_COMPLETED.
        assertEquals(Intent.ACTION_BOOT_COMPLETED, Prefs.bootAction)
    }

    // J7：家长密码结束答题；关闭键只收起密码板，错的密码被拒且题还在
    @Test fun parentPinEndsQuiz() {
        Prefs.setPin("1234"); Prefs.queue = 1
        var finished = false
        // The lambda is the finish callback; the test reads the flag to see whether the pad ended
        // the quiz.
        val qv = QuizView(app) { finished = true }
        // Returns null once the pad has been removed from the quiz view; singleOrNull also fails
        // if two pads were ever added.
        fun pad() = (0 until qv.childCount).map { qv.getChildAt(it) }.filterIsInstance<PinPad>().singleOrNull()
        fun type(p: PinPad, keys: List<String>) = keys.forEach { k -> TestKit.buttons(p).first { it.text == k }.performClick() }
        qv.showPin()
        type(pad()!!, listOf("关闭"))
        assertNull(pad())
        qv.showPin()
        val p = pad()!!
        type(p, listOf("9", "9", "9", "9", "确定"))
        // A wrong PIN keeps the same pad instance and the quiz pending; only the right PIN removes
        // the pad and calls the finish callback.
        assertTrue(Quiz.pending()); assertFalse(finished); assertEquals(p, pad())
        type(p, listOf("1", "2", "3", "4", "确定"))
        assertFalse(Quiz.pending()); assertTrue(finished); assertNull(pad())
    }
}
