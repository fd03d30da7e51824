package vn.garrifen.player

import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast
import vn.garrifen.AppRun
import vn.garrifen.Loopback
import vn.garrifen.Loopback.Companion.reply
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.MixCloud
import vn.garrifen.core.model.SoundCloud
import vn.garrifen.core_service.App
import vn.garrifen.db.ICoreServiceDbSongsCallback
import vn.garrifen.db.model.Song
import vn.garrifen.ktv.R
import vn.garrifen.ktv.fragment.main.HomeFragment
import vn.garrifen.player.mediaplayer.MirrorPresentManager
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

/** The play queue and the player, through OKtv and the real core, media and USS services (one boot). */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Test
    fun queueAndPlayerControlsReachTheApp() {
        val run = AppRun()
        val activity = run.launch()
        run.waitUntil(60, "home") { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is HomeFragment }
        val ktv = run.ktv
        val states = mutableListOf<Int>()
        RxBus.listen(RxEvent.GarrifenPlayerEvent::class.java).observe(activity) { states += it.state }

        // An online item plays from the stream the USS service picks.
        ktv.queue(SoundCloud(7, "Duyên phận", SoundCloud.User("Kênh B")))
        run.waitUntil(what = "soundcloud playing") { ktv.currentMediaInfo.value?.type == 7 && ktv.isPlaying() }
        assertTrue(states.contains(2))
        assertEquals(run.app.packageManager.getPackageInfo(run.app.packageName, 0).versionName, ktv.getUssVersionName())

        // Queued behind it, pinned to the front, removed.
        ktv.queue(MixCloud("Bolero", "http://x/mc/yt3", MixCloud.User("B")))
        ktv.queue(MediaInfo(id = "1", name = "usb song", type = 3, location = "/nowhere.mp4"))
        run.waitUntil(what = "queue of two") { ktv.playList.value?.size == 2 }
        ktv.pin(MediaInfo(id = "2", name = "pinned", type = 8, extra = "http://x/mc/yt1"))
        run.waitUntil(what = "pinned first") { ktv.playList.value?.firstOrNull()?.name == "pinned" }
        // Pinning a queued item moves it to the front; it is not queued twice.
        ktv.pin(MediaInfo(id = "3", name = "Bolero", type = 8, extra = "http://x/mc/yt3"))
        run.waitUntil(what = "moved first") { ktv.playList.value?.map { it.name } == listOf("Bolero", "pinned", "usb song") }
        ktv.pin(MediaInfo(id = "2", name = "pinned", type = 8, extra = "http://x/mc/yt1"))
        run.waitUntil(what = "pinned first again") { ktv.playList.value?.map { it.name } == listOf("pinned", "Bolero", "usb song") }
        assertTrue(ktv.remove(2))
        run.waitUntil(what = "removed") { ktv.playList.value?.size == 2 }

        // Sound and controls reach MediaPlayerInfo.
        ktv.increasePlayerVolume()
        run.waitUntil(what = "volume") { ktv.mediaPlayerInfo?.volume == 11 }
        ktv.changePitch(true)
        run.waitUntil(what = "pitch") { ktv.getPitch() == 1 }
        ktv.vocalSinger()
        run.waitUntil(what = "singer channel") { ktv.mediaPlayerInfo?.audioChannel == 1 }
        ktv.playPause()
        run.waitUntil(what = "paused") { !ktv.isPlaying() }
        ktv.playPause()
        run.waitUntil(what = "playing again") { ktv.isPlaying() }
        ktv.replay()
        run.waitUntil(what = "replayed") { states.contains(10) }

        // Next plays the pinned MixCloud item; the one before goes to the recent list.
        ktv.next()
        run.waitUntil(what = "next") { ktv.currentMediaInfo.value?.name == "pinned" }
        run.waitUntil(what = "recent") { ktv.recentList.value?.firstOrNull()?.type == 7 }

        // A local song with no HDD: the app is alerted.
        ktv.pin(MediaInfo(id = "101", name = "Em ơi", type = 1, ext = "mp4"))
        ktv.next()
        run.waitUntil(what = "hdd alert") { ShadowToast.getTextOfLatestToast()?.startsWith("Ổ cứng không sẵn sàng") == true }

        // The touch screen takes the player and gives it back.
        // (The switch waits on the main looper, which the test's thread runs.)
        GlobalScope.launch { ktv.turnOnTouchScreenPlayer() }
        run.waitUntil(what = "on touch screen") { ktv.playerPosition.value == 1 && ktv.isMediaServiceReady }
        GlobalScope.launch { ktv.turnOffTouchScreenPlayer() }
        run.waitUntil(what = "back on tv") { ktv.playerPosition.value == 0 && ktv.isMediaServiceReady }

        // The screensaver puts the playing video full size on the touch screen; the next call gives its mini size back.
        val media = ktv.getMediaService()!!
        media.removeAll()
        ktv.queue(SoundCloud(8, "Hello again", SoundCloud.User("C")))
        run.waitUntil(what = "playing") { ktv.isPlaying() }
        val touchScreen = Shadow.extract<ShadowWindowManagerImpl>(run.app.getSystemService(WindowManager::class.java)).views
            .first { it.findViewById<View>(vn.garrifen.core.R.id.video_surface_touchscreen) != null }
        fun fullSize() = (touchScreen.layoutParams as WindowManager.LayoutParams).width == WindowManager.LayoutParams.MATCH_PARENT
        ktv.setTouchScreenVideoViewPosition(400, 180, 100, 20)
        run.waitUntil(what = "mini window") { (touchScreen.layoutParams as WindowManager.LayoutParams).width == 400 }
        ktv.showTouchScreenFullScreenVideo()
        run.waitUntil(what = "full size") { fullSize() }
        ktv.toggleTouchScreenPlayerSize(false)
        run.waitUntil(what = "mini size") { !fullSize() }
        // Back in its window, the 320-wide video is centred in the 400-wide window, wherever the window is.
        assertEquals(40, (touchScreen.findViewById<View>(vn.garrifen.core.R.id.video_surface_touchscreen).layoutParams as RelativeLayout.LayoutParams).marginStart)

        // YouTube plays a format with sound, not the richer silent one.
        assertTrue(App.ussService!!.getStreamUrl(MediaInfo(type = 6, extra = "yt1"))!!.endsWith("yt1-22.mp4"))

        // LAN mode: the box's config files name a LAN server, and a song plays from it with no HDD.
        val sources = mutableListOf<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { synchronized(sources) { sources += it }; ShadowMediaPlayer.MediaInfo(180_000, 0) }
        Loopback { ex -> ex.reply(if (ex.requestURI.path == "/songs/104.mp4") 200 else 404, ByteArray(0)) }.use { lan ->
            val port = lan.url.substringAfterLast(':').substringBefore('/')
            File(ktv.dataDir, "config").mkdirs()
            File(ktv.dataDir, "config/enablelanserver.cfg").writeText("lanserver.enabled=true\nlanserver.port=$port\n")
            File(ktv.dataDir, "config/lanserver.cfg").writeText("lanserver.ips=127.0.0.1\n")
            ktv.loadLanServerConfig()
            media.removeAll()
            media.stop()
            run.waitUntil(what = "stopped") { ktv.currentMediaInfo.value == null }
            ktv.queue(Song(104, "Hello again", ext = "mp4"))
            run.waitUntil(what = "LAN song playing") { ktv.currentMediaInfo.value?.id == "104" && ktv.isPlaying() }
            assertTrue(synchronized(sources) { DataSource.toDataSource("http://127.0.0.1:$port/songs/104.mp4") in sources })
            File(ktv.dataDir, "config/enablelanserver.cfg").writeText("lanserver.enabled=false\n")
            ktv.loadLanServerConfig()
        }

        // Autoplay: the queue runs out with the HDD attached, and the user's autoplay songs on it play, marked as such.
        val hdd = Files.createTempDirectory("hdd").toFile()
        File(hdd, "songs").mkdirs()
        listOf(103, 101).forEach { File(hdd, "songs/$it.mp4").writeBytes(ByteArray(3)) }
        ktv.selectHdd(hdd.path)
        run.waitUntil(what = "hdd") { ktv.hddRootPath == hdd.path }
        listOf(103, 105, 101).forEach { id -> ktv.addAutoplaySong(id, object : ICoreServiceDbSongsCallback.Stub() {
            override fun onSuccess(songs: List<Song>?) {}
            override fun onError(code: Int, message: String?, traceId: String?) {}
        }) }
        media.removeAll()
        ktv.next()
        run.waitUntil(what = "autoplay") { ktv.currentMediaInfo.value?.let { it.id == "103" && it.isAutoPlay == 1 } == true && ktv.isPlaying() }
        ktv.next()
        run.waitUntil(what = "autoplay next") { ktv.currentMediaInfo.value?.id == "101" && ktv.isPlaying() }
        // A song the user picks now is confirmed first, then sung at once.
        ktv.queue(MixCloud("Bolero", "http://x/mc/yt3", MixCloud.User("B")))
        run.waitUntil(what = "confirm") { activity.supportFragmentManager.findFragmentByTag("ConfirmDialog") != null }
        ((activity.supportFragmentManager.findFragmentByTag("ConfirmDialog") as DialogFragment).dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run.waitUntil(what = "sung now") { ktv.currentMediaInfo.value?.type == 8 && ktv.currentMediaInfo.value?.isAutoPlay == 0 }

        // A freed presenter takes its windows off the screens.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(run.app.getSystemService(WindowManager::class.java))
        val shown = windows.views.size
        val presenter = MirrorPresentManager().apply { init(run.app, "A40") }
        run.waitUntil(what = "presenter windows") { windows.views.size == shown + 2 }
        presenter.free()
        run.waitUntil(what = "windows removed") { windows.views.size == shown }
    }
}
