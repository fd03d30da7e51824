package vn.garrifen

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Log
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import vn.garrifen.ktv.MainActivity
import vn.garrifen.ktv.R

/**
 * The start command (README): runs the app under Robolectric as its host. It does only what
 * Android would do: grants what the user grants, starts the activity and runs the main looper,
 * writing a PNG of each screen it reaches under target/screens. Once home shows, it opens the
 * search and licence screens as the user would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi-finger")
class StartApp {
    private val out = File("target/screens").apply { mkdirs() }

    private companion object {
        val LOG_TAGS = listOf(
            "App", "CoreService", "DownloadManager", "HDDManager", "MainActivity", "OKtvLoading", "LoadingFragment",
            "PresentManager", "SMCLog", "YoutubeFragment", "SoundCloudFragment", "MixCloudFragment", "LicenseFragment",
            "AdminSystemFragment", "OnlineNoticeOverlay", "MediaService", "UssService", "StandIn",
        )
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The app's own log, debug lines included.
        LOG_TAGS.forEach { ShadowLog.setLoggable(it, Log.DEBUG); ShadowLog.setLoggable("SMC_$it", Log.DEBUG) }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowSettings.setCanDrawOverlays(true)
        val server = Host.start(app)
        println("START: stand-in server at ${server.url}")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val seconds = System.getProperty("app.seconds", "60").toLong()
        var last: String? = null
        var shots = 0
        var shot = false
        var shownAt = 0L
        // Once home shows, the user opens the search screens and the licence screen, where they tap "Báo lỗi", then goes home.
        val tour = ArrayDeque(listOf(R.id.youtubeFragment, R.id.soundCloudFragment, R.id.mixCloudFragment, R.id.licenseFragment, R.id.homeFragment))
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val screen = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.javaClass?.simpleName ?: continue
            if (screen != last) {
                last = screen
                shownAt = System.currentTimeMillis()
                shot = false
            }
            // Each screen is shot once it has had a moment to fill.
            val shownFor = System.currentTimeMillis() - shownAt
            if (!shot && shownFor > 1_500) {
                shot = true
                // Loading ends by itself: running its queue first would shoot the screen after it.
                if (screen != "LoadingFragment") shadowOf(Looper.getMainLooper()).idle()
                val file = File(out, "%02d-%s.png".format(++shots, screen))
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("START: screen $screen -> $file")
            }
            if (shot && shownFor > 3_000 && screen != "LoadingFragment" && tour.isNotEmpty()) {
                if (screen == "LicenseFragment") activity.findViewById<View>(R.id.btnReportError)?.performClick()
                activity.navigate(tour.removeFirst(), null)
            }
        }
    }
}
