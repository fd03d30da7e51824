package vn.garrifen.player

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import vn.garrifen.AppRun
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.MixCloud
import vn.garrifen.core.model.SoundCloud
import vn.garrifen.ktv.R
import vn.garrifen.ktv.fragment.main.HomeFragment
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
    }
}
