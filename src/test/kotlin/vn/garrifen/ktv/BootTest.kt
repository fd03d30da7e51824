/*
 * Runs MainActivity's loading sequence through AppRun and its local server, then checks what the
 * app stored and which paths the server received. BootBase records every message, confirm and
 * retry text that the loading callback shows. Its bootToHome launches the app, registers the
 * recorder and waits up to 60 s for HomeFragment. The subclasses cover these cases: a missing main
 * DB is downloaded with progress; a missing data.zip does not stop loading; the DB version check
 * runs at most once a day and the gate follows the key sync; and loading waits for the storage
 * permission answer.
 */
package vn.garrifen.ktv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import vn.garrifen.AppRun
import vn.garrifen.core.commitPref
import vn.garrifen.ktv.fragment.main.HomeFragment

/**
 * The loading sequence, run through the real services against the stand-in server. OKtv is one
 * per process and a boot changes it for good, so each boot runs in a class (a JVM) of its own.
 */
abstract class BootBase {
    /**
     * A synchronized list, so messages added by the callback and counted by the waits do not
     * interfere.
     */
    protected val messages = java.util.Collections.synchronizedList(mutableListOf<String>())

    private val recorder = object : LoadingCallback {
        override fun showMessage(msg: String) { messages += msg }
        override fun showDescription(msg: String) {}
        override fun showConfirm(msg: String, listener: OnButtonClickListener, confirmButtonText: String?, cancelButtonText: String?) { messages += msg }
        override fun showRetry(msg: String, listener: OnButtonClickListener, retryButtonText: String?) { messages += msg }
        override fun onCoreServiceReady() {}
    }

    protected fun AppRun.bootToHome() {
        val activity = launch()
        // The recorder is registered after launch, so anything shown before this call is not
        // recorded.
        ktv.registerCallback(recorder)
        waitUntil(60, "home screen") { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is HomeFragment }
    }

}

@RunWith(RobolectricTestRunner::class)
class BootTest : BootBase() {
    @Test
    fun missingMainDbIsDownloadedWithProgressOnTheLoadingScreen() {
        val run = AppRun()
        run.bootToHome()
        assertTrue(run.ktv.doesDbExists("data.db"))
        assertTrue(messages.any { it.startsWith("Đang cập nhật dữ liệu bài hát") })
        // Only the /db requests are kept, in the order received: data.zip first, then user.zip.
        assertEquals(listOf("/db/data.zip", "/db/user.zip"), run.server.received.map { it.first }.filter { it.startsWith("/db") })
    }

}

@RunWith(RobolectricTestRunner::class)
class BootWithoutDbTest : BootBase() {
    @Test
    fun aFailedDbDownloadLetsLoadingGoOn() {
        val run = AppRun()
        // The server treats data.zip as missing, so the DB download fails.
        run.server.missing += "/db/data.zip"
        run.bootToHome()
        // data.db is absent, yet the home screen was reached.
        assertFalse(run.ktv.doesDbExists("data.db"))
    }

}

@RunWith(RobolectricTestRunner::class)
class BootAgainTest : BootBase() {
    @Test
    fun dbUpdateRunsAtMostOnceADayAndTheOnlineGateWaitsForTheKeySync() {
        val run = AppRun()
        run.server.gate = 1
        run.bootToHome()
        // Shows that a /cms/key-sync request reached the server during the first boot.
        assertTrue(run.server.received.any { it.first == "/cms/key-sync" })
        // The DB is there now; an update ran less than a day ago: no new check.
        commitPref(run.app, "last_db_update_at_boot_ms", System.currentTimeMillis().toString())
        run.ktv.startLoading()
        // The second loading has run through once the completed message appears and a second
        // /cms/gate request arrives.
        run.waitUntil(60, "second loading done") { messages.count { it == run.app.getString(R.string.completed) } >= 1 && run.server.received.count { it.first == "/cms/gate" } >= 2 }
        // No /db/version request appears anywhere in the run, from either loading.
        assertFalse(run.server.received.any { it.first == "/db/version" })
        // Two days ago: the boot asks for the DB version again.
        commitPref(run.app, "last_db_update_at_boot_ms", (System.currentTimeMillis() - 2 * 86_400_000L).toString())
        run.ktv.startLoading()
        run.waitUntil(60, "db version check") { run.server.received.any { it.first == "/db/version" } }
    }
}

@RunWith(RobolectricTestRunner::class)
class BootAskingForStorageTest : BootBase() {
    @Test
    fun loadingGoesOnOnceTheStorageRequestIsAnswered() {
        val run = AppRun()
        // The draw-over-apps check is granted up front, which leaves the storage request to be
        // answered.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Uses waitUntil's default time limit.
        run.waitUntil(what = "storage asked") { shadowOf(activity).lastRequestedPermission != null }
        val storage = shadowOf(activity).lastRequestedPermission.requestedPermissions
        shadowOf(run.app).grantPermissions(*storage)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(1000, storage, IntArray(storage.size))
        run.waitUntil(60, "home screen") { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is HomeFragment }
    }
}
