package vn.garrifen

import android.Manifest
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import vn.garrifen.ktv.MainActivity
import vn.garrifen.ktv.OKtv

/** The app as the start command runs it, for the tests that go through the real services. */
class AppRun {
    val app = RuntimeEnvironment.getApplication()
    val server = Host.start(app)
    val ktv: OKtv get() = OKtv.instance

    /** Launches the app as a user would, permissions granted. */
    fun launch(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowSettings.setCanDrawOverlays(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until [done], failing after [seconds]. */
    fun waitUntil(seconds: Long = 30, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", done())
    }

    /** Binds the core as the app does and waits until it is ready. */
    fun bindCore() {
        ktv.bindCoreService()
        waitUntil(what = "core ready") { ktv.isCoreServiceReady }
    }
}
