/*
 * Smoke-tests startup as the manifest declares it: the Application object must be App, and the
 * package's launcher intent must drive MainActivity through setup until MainActivity.visible reads
 * true.
 */
package cc.galvevo.quiz.child

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** 冒烟：按清单启动 —— Application 是 App，启动器入口能把 MainActivity 走到 resumed。 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun startsFromManifest() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val ctl = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        assertTrue(MainActivity.visible)
        ctl.pause()
    }
}
