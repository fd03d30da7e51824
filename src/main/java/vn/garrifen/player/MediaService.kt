/*
 * Runs the box's playback as a bound service. Clients use the IMediaService binder to edit the
 * play queue and steer the shared PlayerManager, and each change is reported back through
 * App.mediaPlayerCallback. Playback advances in playNext: the finished item goes to the front of
 * the recent list, and the next queued item becomes current. If the queue is empty, an autoplay
 * song from the HDD is used instead. The item's source is then resolved by type and handed to the
 * player. The player's prepared, completed and error events lead back to playNext through
 * onSongEnd. The queue and recent lists are guarded by the service's monitor, and most player
 * actions are posted to the main looper.
 */
package vn.garrifen.player

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import com.google.gson.Gson
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.MediaPlayerInfo
import vn.garrifen.core_service.App
import vn.garrifen.core_service.Es9038Optimizer
import vn.garrifen.core_service.LanServer
import vn.garrifen.player.mediaplayer.MirrorPresentManager

/**
 * The media service: the play queue, the recent list and the player. The app hears it through
 * the IMediaPlayerCallback it gave the core: playlist 0 (queue) / 1 (recent) changes, player
 * states (1 preparing, 2 ready, 3 completed, 4 ended, 5 paused, 6 started, 8 info changed,
 * 10 replaying, 11 nexting) and errors (404 local file missing, 409 HDD missing, 500 other).
 */
class MediaService : Service() {
    private val log = LoggerFactory.getLogger(SMCLog.formatTag("MediaService"))
    private val main = Handler(Looper.getMainLooper())
    private lateinit var player: PlayerManager
    private val queue = ArrayList<MediaInfo>()
    private val recent = ArrayList<MediaInfo>()
    @Volatile private var current: MediaInfo? = null
    /**
     * Volume starts at 10 of 15; callbacks and getMediaPlayerInfo always receive a copy, never
     * this object.
     */
    private val info = MediaPlayerInfo(volume = 10)
    /**
     * Reset again in onCreate; getRunningTime measures from it.
     */
    private var startedAtMs = System.currentTimeMillis()
    @Volatile var playerOnTouchScreen = false
        private set
    private var presenter: PresentManager? = null
    @Volatile var playerShown = true
        private set
    /**
     * When this matches no autoplay song, indexOfFirst gives -1 and autoplay starts from the first
     * song.
     */
    private var lastAutoplayId = ""

    override fun onCreate() {
        super.onCreate()
        player = PlayerManager.getInstance()
        player.events = object : PlayerManager.Events {
            // A prepared player is started at once, so clients see state 2 then 6; playerState 1
            // is what playPause reads as playing.
            override fun onPrepared() = state(2).also { player.start(); info.playerState = 1; state(6) }
            override fun onCompleted() = onSongEnd(3)
            // A player error is reported as 500 and then ends the song with state 4, which moves
            // on to the next item.
            override fun onError(what: Int) = error(500, "player error $what", current).also { onSongEnd(4) }
        }
        startedAtMs = System.currentTimeMillis()
        Es9038Optimizer.applyFirFilter(null)
        log.debug("created")
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /** In dual-screen mode the video shows on the TV and, mirrored, on the touch screen. */
    private fun presenter(): PresentManager? {
        // Created lazily and only in a screen mode starting with "dual"; otherwise this stays null
        // and every presenter call is skipped.
        if (presenter == null && App.screenMode.startsWith("dual")) {
            presenter = MirrorPresentManager().also { it.init(this, App.appType) }
        }
        return presenter
    }

    override fun onDestroy() {
        presenter?.free()
        player.release()
        super.onDestroy()
    }

    private fun callback(block: IMediaPlayerCallback.() -> Unit) {
        // With no callback registered, every notification is dropped; a throwing callback is only
        // logged, so playback goes on.
        val cb = App.mediaPlayerCallback ?: return
        try {
            cb.block()
        } catch (e: Exception) {
            log.error("callback error: $e")
        }
    }

    private fun state(state: Int) {
        log.debug("player state $state ${current?.name.orEmpty()}")
        callback { onPlayerStateChanged(0, state) }
    }

    private fun infoChanged(what: String) = callback { onPlayerInfoChanged(0, info.copy(), what) }

    private fun playlistChanged(id: Int) = callback { onPlaylistChanged(id) }

    private fun error(code: Int, message: String, media: MediaInfo?) {
        log.error("error $code $message")
        // The media is sent as JSON so the client can tell which item failed; a null media is sent
        // as the JSON null.
        callback { onError(0, code, message, Gson().toJson(media)) }
    }

    /** Where [media] plays from; null after reporting why it cannot. */
    private fun sourceOf(media: MediaInfo): String? = when (media.type) {
        // In LAN mode the box's songs play from the LAN server that has them.
        1, 9 -> if (LanServer.config.enabled) LanServer.songUrl(media.id, media.ext) ?: null.also { error(404, "song not on the LAN server", media) } else {
            val file = App.hddManager.songFile(media.id, media.ext)
            when {
                file == null -> null.also { error(409, "HDD unavailable", media) }
                !file.exists() -> null.also { error(404, "local file not found", media) }
                else -> file.path
            }
        }
        // Type 3 plays from its location path, provided that file exists.
        3 -> media.location.takeIf { java.io.File(it).exists() } ?: null.also { error(404, "usb file not found", media) }
        else -> try {
            // Any other type asks the online service for a stream URL; no service, a throw or a
            // null URL all end in a 500 report.
            App.ussService?.getStreamUrl(media)
        } catch (e: Exception) {
            null
        } ?: null.also { error(500, "no stream for ${media.type}", media) }
    }

    /** Plays the first queued item, or stops when the queue is empty. */
    @Synchronized
    private fun playNext() {
        // The item that was playing goes to the front of recent, so that list is newest first.
        current?.let { recent.add(0, it) }
        player.stop()
        info.playerState = 0
        // An empty queue falls back to autoplay; otherwise the head of the queue is taken out.
        val next = if (queue.isEmpty()) autoplayNext() else queue.removeAt(0)
        current = next
        // Both lists are announced, since current left the queue and the old item entered recent.
        playlistChanged(0)
        playlistChanged(1)
        // With nothing left, current is now null, so the next queue or pin call starts playback
        // again.
        if (next == null) {
            state(4)
            return
        }
        state(1)
        // Makes sure the presenter exists in dual mode before the video starts.
        presenter()
        // With no source the error is already reported; ending the song is posted rather than
        // called, so it runs after this synchronized call returns, and because current is still
        // set it moves on to the next item.
        val source = sourceOf(next) ?: return main.post { onSongEnd(4) }.let { }
        player.play(source)
    }

    /**
     * The queue has run out: with the HDD attached, the next of the user's autoplay songs on it,
     * in the list's order and round again.
     */
    private fun autoplayNext(): MediaInfo? {
        // Ids come from the user database and songs from the main database; songs without a file
        // on the HDD are left out, and a missing database gives an empty list.
        val songs = App.mainDb?.songsByIds(App.userDb?.autoplayIds().orEmpty()).orEmpty()
            .map { it.toMediaInfo().apply { isAutoPlay = 1 } }.filter { App.hddManager.songFile(it.id, it.ext)?.exists() == true }
        if (songs.isEmpty()) return null
        val after = songs.indexOfFirst { it.id == lastAutoplayId }
        // Takes the song after the last one played and wraps around: with 3 songs and the last at
        // index 2, (2+1)%3 = 0 picks the first again.
        return songs[(after + 1) % songs.size].also { lastAutoplayId = it.id }
    }

    private fun onSongEnd(state: Int) {
        info.playerState = 0
        state(state)
        // After stop, current is null, so a late completion only reports the state and starts
        // nothing.
        if (current != null) playNext()
    }

    private val binder = object : IMediaService.Stub() {
        override fun queue(mediaInfo: MediaInfo?) {
            mediaInfo ?: return
            // The monitor is the service itself, the same one that @Synchronized playNext holds,
            // so binder threads and the main thread edit the queue one at a time.
            synchronized(this@MediaService) { queue.add(mediaInfo) }
            playlistChanged(0)
            // Only an idle service starts playing; otherwise this item is reached when the current
            // song ends.
            if (current == null) main.post { playNext() }
        }

        override fun pin(mediaInfo: MediaInfo?) {
            mediaInfo ?: return
            synchronized(this@MediaService) {
                // Equal items already queued are removed first, so pinning moves an item to the
                // head instead of queueing it twice.
                queue.removeAll { it.equalsTo(mediaInfo) }
                queue.add(0, mediaInfo)
            }
            playlistChanged(0)
            if (current == null) main.post { playNext() }
        }

        override fun removeAll() {
            synchronized(this@MediaService) { queue.clear() }
            playlistChanged(0)
        }

        override fun next() {
            // State 11 is reported before the switch; playNext then reports the new item's own
            // states.
            state(11)
            main.post { playNext() }
        }

        override fun removeByIndex(index: Int): Boolean =
            synchronized(this@MediaService) { if (index in queue.indices) queue.removeAt(index).let { true } else false }.also { if (it) playlistChanged(0) }

        override fun removeById(id: String?, type: Int): Boolean =
            synchronized(this@MediaService) { queue.removeAll { it.equalsTo(id.orEmpty(), type) } }.also { if (it) playlistChanged(0) }

        override fun remove(mediaInfo: MediaInfo?): Boolean =
            synchronized(this@MediaService) { queue.removeAll { it.equalsTo(mediaInfo) } }.also { if (it) playlistChanged(0) }

        // Returns a copy made under the lock, so callers hold a snapshot rather than the live
        // queue.
        override fun getPlaylist(): List<MediaInfo> = synchronized(this@MediaService) { queue.toList() }

        override fun getRecentPlaylist(): List<MediaInfo> = synchronized(this@MediaService) { recent.toList() }

        override fun getCurrentMedia(): MediaInfo? = current

        // Acts only with a current item; playerState is the flag that playPause reads.
        override fun play() = main.post { if (current != null) { player.start(); info.playerState = 1; state(6) } }.let { }

        override fun pause() = main.post { if (current != null) { player.pause(); info.playerState = 0; state(5) } }.let { }

        // Any playerState other than 1 counts as not playing, so the call plays.
        override fun playPause() = if (info.playerState == 1) pause() else play()

        override fun stop() = main.post {
            player.stop()
            info.playerState = 0
            // Stop moves the current item into recent and clears current, which keeps later player
            // events from starting another song.
            current?.let { recent.add(0, it) }
            current = null
            playlistChanged(1)
            state(4)
        }.let { }

        // Restarts the current item from 0, reporting 10 and then 6.
        override fun replay() = main.post { if (current != null) { state(10); player.seekTo(0); player.start(); state(6) } }.let { }

        override fun seekTo(position: Int) = main.post { player.seekTo(position) }.let { }

        override fun getDuration(): Long = player.duration()

        override fun getCurrentPosition(): Long = player.position()

        override fun getRunningTime(): Long = System.currentTimeMillis() - startedAtMs

        /** 0..15, one step at a time. */
        override fun changeVolume(increase: Boolean) {
            // Clamped one step at a time, so at 15 an increase stays 15; the player gets volume/15
            // and the hardware an integer percentage, for example 10 gives 66.
            info.volume = (info.volume + if (increase) 1 else -1).coerceIn(0, 15)
            player.setVolume(info.volume / 15f, info.audioChannel)
            Es9038Optimizer.setHwVolume(info.volume * 100 / 15)
            infoChanged(if (increase) "volume_up" else "volume_down")
        }

        override fun getPitch(): Int = info.pitch

        /** Semitones, -6..6. */
        override fun setPitch(pitch: Int) {
            // Out-of-range values are clamped, so 9 becomes 6.
            info.pitch = pitch.coerceIn(-6, 6)
            player.setPitch(info.pitch)
            infoChanged("pitch")
        }

        /** The guide vocal on (audio channel 0). */
        override fun vocal() {
            info.audioChannel = 0
            // The channel takes effect only through setVolume, which is where PlayerManager mutes
            // the left side.
            player.setVolume(info.volume / 15f, info.audioChannel)
            infoChanged("channel")
        }

        /** The guide vocal off: the singer sings alone (audio channel 1). */
        override fun singer() {
            info.audioChannel = 1
            player.setVolume(info.volume / 15f, info.audioChannel)
            infoChanged("channel")
        }

        override fun getMediaPlayerInfo(): MediaPlayerInfo = info.copy()

        override fun showTouchScreenVideoView(show: Boolean) {
            // Saved even without a presenter, so it can read true in single-screen mode as well.
            playerOnTouchScreen = show
            presenter()?.showTouchScreenVideoView(show)
        }

        /** The touch-screen video takes the size its own tap would give it. */
        override fun toggleTouchScreenPlayerSize(maximize: Boolean) {
            // Resizes by simulating the container's click, and only when its full-screen flag
            // differs from the one asked for; clients are told the requested size either way.
            main.post { presenter()?.run { if (isTouchScreenPlayerFullScreen != maximize) touchScreenContainerView?.performClick() } }
            App.notifyClient { onTouchScreenPlayerSizeChanged(maximize) }
        }

        override fun setTouchScreenVideoViewPosition(width: Int, height: Int, x: Int, y: Int) {
            presenter()?.setTouchScreenVideoViewPosition(width, height, x, y)
        }

        override fun hideScoringWebviewAdsAndPlayNextSong() = next()

        override fun crash() {
            // Thrown on the main looper rather than on the binder thread, so it is not returned to
            // the caller.
            main.post { throw IllegalStateException("media crash requested") }
        }

        override fun showPlayer() {
            playerShown = true
            // The flag is set at once; the view changes later on the main thread, and not at all
            // without a presenter.
            main.post { presenter()?.containerView?.visibility = View.VISIBLE }
        }

        override fun hidePlayer() {
            playerShown = false
            main.post { presenter()?.containerView?.visibility = View.GONE }
        }

        override fun togglePlayerScreen() {
            // Only flips the flag; nothing is moved and no one is notified.
            playerOnTouchScreen = !playerOnTouchScreen
        }

        override fun moveWebPlayerToTouchScreen(onTouchScreen: Boolean) {
            playerOnTouchScreen = onTouchScreen
            // Clients receive 1 for the touch screen and 0 otherwise.
            App.notifyClient { onWebPlayerScreenIndexChanged(if (onTouchScreen) 1 else 0) }
        }
    }
}
