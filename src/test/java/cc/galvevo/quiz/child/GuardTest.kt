/*
 * Drives GuardService's once-a-second ticking against a ParentServer on a loopback port, covering
 * quiz rounds, the order of display paths, allowed time slots, the parent PIN, the server lock and
 * the sync round trip. Each test resets shared state through TestKit, starts a server on any free
 * port and binds a new device, whose id later reads of server.device need. Time moves only when a
 * test idles the paused main looper. Sync work runs on a thread named "sync", so tests join it
 * before reading results, and tearDown joins it before stopping the server.
 */
package cc.galvevo.quiz.child

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import java.io.File
import java.time.Duration
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.ParentServer

/** J6 守护、J8 时间规则与家长锁、J10 同步：经 GuardService 的每秒计时与服务端替身。 */
// App classes are instrumented so that their System.currentTimeMillis follows the paused looper's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["cc.galvevo.quiz.child"])
class GuardTest {
    private lateinit var server: ParentServer
    private lateinit var id: String
    private val ctx get() = TestKit.ctx

    @Before fun setUp() {
        TestKit.reset()
        server = ParentServer.start(0)
        id = TestKit.bindNew(server).getString("i")
        // Overlay permission is on by default, so rounds show as TYPE_APPLICATION_OVERLAY; the
        // fallback test turns it off partway through.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After fun tearDown() { join(); server.stop() }

    /** The service as Android creates it, after its first tick. */
    private fun guard() = Robolectric.buildService(GuardService::class.java).create().get().also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Advancing the looper clock also advances System.currentTimeMillis inside the instrumented
     * app classes, so watched time and slot checks see the same elapsed seconds.
     */
    private fun run(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))
    /** Waits for the app's sync thread. */
    private fun join() = TestKit.join("sync")
    /**
     * The first join lets any sync already in flight finish before a new one starts; the second
     * makes sure this sync's effects are in Prefs and on the server before asserting.
     */
    private fun sync(g: GuardService) { join(); g.syncAsync(); join() }
    /** A slot that does not hold the current minute. */
    private fun slotLaterToday(): String {
        val c = Calendar.getInstance()
        // Starts two hours ahead and wraps at 1440 minutes. At 09:30 it is 570 + 120 = 690, giving
        // [[690,750]]; at 23:00 it is 1500 % 1440 = 60, giving [[60,120]]. Because the end also
        // wraps, from = 1400 gives [[1400,20]].
        val from = (c[Calendar.HOUR_OF_DAY] * 60 + c[Calendar.MINUTE] + 120) % 1440
        return "[[$from,${(from + 60) % 1440}]]"
    }

    @Test fun j6_watchedPastIntervalStartsRoundAndShowsQuiz() {
        Prefs.intervalMin = 1
        guard()
        run(30)
        assertFalse(Quiz.pending())
        // The 29..31 range allows one tick of slack either way after 30 seconds of looper time.
        assertTrue(Prefs.watchedSec in 29..31 && Rules.todaySec() in 29..31)
        // 65 seconds in total, past the 60-second interval, so a round must now be pending and
        // shown.
        run(35)
        assertTrue(Quiz.pending())
        assertTrue(Overlay.showing)
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, Overlay.type)
    }

    @Test fun j6_unansweredRoundReleasesItself_twoInARowPauseUntilUnlock() {
        Prefs.intervalMin = 1; Prefs.autoReleaseMin = 1
        guard()
        // With a 1-minute interval and 1-minute auto-release, the round starts at about 60 s, is
        // still pending at 115 s and is released by 125 s.
        run(65)
        assertTrue(Quiz.pending() && Overlay.showing)
        run(50)
        assertTrue(Quiz.pending())
        run(10)
        assertFalse(Quiz.pending())
        assertFalse(Overlay.showing)
        // second round, released too: rounds pause although the interval is long past
        run(125)
        assertFalse(Quiz.pending())
        run(120)
        assertFalse(Quiz.pending())
        // Watched time keeps growing while rounds are paused, so it is the pause, not a short
        // watch time, that holds rounds back.
        assertTrue(Prefs.watchedSec > 100)
        // A USER_PRESENT broadcast ends the pause; within two ticks a round is pending and shown
        // again.
        ctx.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        run(2)
        assertTrue(Quiz.pending() && Overlay.showing)
    }

    @Test fun j6_showsThroughA11yElseAppOverlayElseActivityElseGuardBroken() {
        guard()
        // Setting the static instance is enough to make the accessibility-service path available,
        // and it is tried first.
        GuardA11yService.instance = Robolectric.buildService(GuardA11yService::class.java).create().get()
        Quiz.trigger(ctx)
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, Overlay.type)
        Overlay.hide(); GuardA11yService.instance = null
        // The round is still pending after hide, so a kick shows it again, this time through the
        // app overlay.
        GuardService.kick(ctx)
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, Overlay.type)
        Overlay.hide()

        // With no accessibility instance and no overlay permission, the round falls back to
        // starting QuizActivity. FLAG_ACTIVITY_NEW_TASK is required when an activity is started
        // from a non-activity context.
        ShadowSettings.setCanDrawOverlays(false)
        GuardService.kick(ctx)
        assertFalse(Overlay.showing)
        val quiz = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(QuizActivity::class.java.name, quiz.component!!.className)
        assertTrue(quiz.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // a rule lock only an overlay can show
        Quiz.finish()
        // The slot excludes the current minute, so the time rules want a cover that only an
        // overlay can draw, and here no overlay is possible.
        Prefs.allowSlots = slotLaterToday()
        run(1)
        join()
        // The local event queue and the server's events are joined into one string, so the check
        // passes whether or not the "guard_broken" event has already been uploaded.
        val logged = Prefs.takeEvents().toString() + server.device(id).getJSONArray("events")
        assertTrue(logged.contains("guard_broken"))
    }

    @Test fun j8_allowedSlotCoversAndPinFreesForAnHour() {
        Prefs.setPin("2468")
        Prefs.intervalMin = 240
        // A 240-minute interval keeps quiz rounds out of the way, so any cover seen here comes
        // from the slot rule.
        Prefs.allowSlots = slotLaterToday()
        guard()
        run(1)
        assertTrue(Overlay.showing)
        val wm = ctx.getSystemService(WindowManager::class.java)
        // Reads the views held by Robolectric's window manager shadow; single() also checks that
        // exactly one QuizView was added.
        val view = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filterIsInstance<QuizView>().single()
        view.showPin()
        val pad = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<PinPad>().single()
        val keys = TestKit.buttons(pad)
        // "确定" is the confirm key that submits the four digits.
        for (k in listOf("2", "4", "6", "8", "确定")) keys.first { it.text == k }.performClick()
        run(1)
        assertFalse(Overlay.showing)
        // At 59 minutes past the correct PIN the device is still free, and at 61 minutes the slot
        // rule covers it again, so the free period is one hour.
        run(59 * 60)
        assertFalse(Overlay.showing)
        run(2 * 60)
        assertTrue(Overlay.showing)
    }

    @Test fun j8_parentLockFromServerCoversUntilLifted() {
        server.setLock(id, true)
        val g = guard()
        // The lock lives on the server and reaches Prefs.locked only through a sync; the cover
        // appears on the next tick.
        sync(g)
        assertTrue(Prefs.locked)
        run(1)
        assertTrue(Overlay.showing)
        server.setLock(id, false)
        sync(g)
        run(1)
        assertFalse(Overlay.showing)
    }

    @Test fun j10_syncRoundTrip() {
        val g = guard()
        // Running this first keeps the start-up events out of the counts checked below.
        sync(g)   // the start's own state events go up first
        Quiz.trigger(ctx)
        val q = Quiz.current(ctx)
        // Answering with q.answer gives exactly one recorded answer and one finished round to
        // report.
        Quiz.answer(q, q.answer)
        Report.event("probe", "x", 0)
        Prefs.questionsPerRound = 3; Prefs.setPin("1357"); Prefs.localDirty = true
        val live = Prefs.server
        // Starts a server only to learn a free URL, then stops it, so nothing listens there and
        // the next sync fails.
        Prefs.server = ParentServer.start(0).let { val u = it.url(); it.stop(); u }
        sync(g)
        // After the failed sync, the answer, the probe event, the round count and the dirty flag
        // are all still pending locally.
        assertEquals(1, Prefs.takeAnswers().length())
        assertEquals(1, Prefs.takeEvents().length())
        assertEquals(1, Prefs.roundsUnreported)
        assertTrue(Prefs.localDirty)

        Prefs.server = live
        sync(g)
        assertEquals(0, Prefs.takeAnswers().length())
        assertEquals(0, Prefs.takeEvents().length())
        assertEquals(0, Prefs.roundsUnreported)
        assertFalse(Prefs.localDirty)
        // Reporting one round lowers trialLeft to 9.
        assertEquals(9, Prefs.trialLeft)
        val dev = server.device(id)
        assertEquals(q.id, dev.getJSONArray("answers").getJSONObject(0).getString("qid"))
        assertTrue(dev.getJSONArray("events").toString().contains("\"probe\""))
        assertEquals(1, dev.getInt("rounds"))
        // The locally changed config arrives on the server under pushedConfig, while the PIN hash
        // shows up in its config.
        assertEquals(3, dev.getJSONObject("pushedConfig").getInt("questionsPerRound"))
        assertEquals(Prefs.pinHash, dev.getJSONObject("config").getString("pinHash"))

        // A parent-side config change on the server must come down on the next sync, together with
        // configVersion and a downloaded question bank.
        server.setConfig(id, JSONObject().put("intervalMin", 20))
        sync(g)
        assertEquals(20, Prefs.intervalMin)
        assertEquals(server.device(id).getLong("configVersion"), Prefs.configVersion)
        assertTrue(File(ctx.filesDir, "bank/science_3.json").isFile)
        assertTrue(Prefs.bankVersion > 0)
        Prefs.grade = 3; Prefs.subjects = setOf("science")
        // With grade 3 and science selected, the pick comes from the downloaded bank file, as the
        // stub id prefix shows.
        assertTrue(QuestionBank.pick(ctx).id.startsWith("stub-sci3"))
    }

    @Test fun j10_afterFreeRoundsNoRoundStarts() {
        val g = guard()
        join()
        // Ten triggered and finished rounds use up the free trial once the sync reports them.
        repeat(10) { Quiz.trigger(ctx); Quiz.finish() }
        sync(g)
        assertEquals(10, server.device(id).getInt("rounds"))
        assertTrue(Prefs.trialOver)
        Prefs.intervalMin = 1
        // The interval has passed, but with the trial over no round starts and no overlay shows.
        run(65)
        assertFalse(Quiz.pending())
        assertFalse(Overlay.showing)
    }
}
