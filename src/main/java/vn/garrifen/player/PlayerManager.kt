/*
 * Wraps a MediaPlayer that is rebuilt for every source. play releases the old player, wires the
 * new one's callbacks to Events and Listener, and prepares it asynchronously; MediaService calls
 * start once onPrepared arrives. Calls made with no player, or that the player rejects, are
 * swallowed and return zero or nothing. play, stop and release share the instance's monitor. For
 * network sources it also times the wait until preparation and each buffering stall, and hands
 * them to NetQualityManager.streamWatcher.
 */
package vn.garrifen.player

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.SystemClock
import android.view.Surface
import kotlin.math.pow
import vn.garrifen.core_service.netquality.NetQualityManager

/**
 * The box's one player, over android.media.MediaPlayer. The media service drives it and hears
 * its [Events]; the screen presenter is its [Listener] for the video's size.
 */
class PlayerManager private constructor() {
    interface Listener {
        fun onVideoSizeChanged(width: Int, height: Int) {}
    }

    interface Events {
        fun onPrepared()
        fun onCompleted()
        fun onError(what: Int)
    }

    private var listener: Listener? = null
    var events: Events? = null
    private var player: MediaPlayer? = null
    /**
     * Kept across players: it is set on the live player now and on each new one that play builds.
     */
    var surface: Surface? = null
        set(value) {
            field = value
            runCatching { player?.setSurface(value) }
        }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    @Synchronized
    fun play(source: String) {
        // Only one player exists at a time: the previous one is stopped and released before the
        // new one is built.
        release()
        // A stream's time to first frame and its stalls go to the diagnostics; a file has no host and is dropped.
        val host = runCatching { java.net.URI(source).host }.getOrNull()
        val askedAt = SystemClock.elapsedRealtime()
        // Stays 0 until a stall begins, so a buffering end with no recorded start is not reported.
        var stalledAt = 0L
        player = MediaPlayer().apply {
            setOnPreparedListener { NetQualityManager.streamWatcher.onTtff(host, SystemClock.elapsedRealtime() - askedAt); events?.onPrepared() }
            setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) stalledAt = SystemClock.elapsedRealtime()
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && stalledAt > 0) NetQualityManager.streamWatcher.onRebuffer(host, SystemClock.elapsedRealtime() - stalledAt)
                // Returning false leaves the info to MediaPlayer's default handling.
                false
            }
            setOnCompletionListener { events?.onCompleted() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            setOnErrorListener { _, what, _ -> events?.onError(what); true }
            setOnVideoSizeChangedListener { _, w, h -> listener?.onVideoSizeChanged(w, h) }
            surface?.let { setSurface(it) }
            try {
                setDataSource(source)
                prepareAsync()
            } catch (e: Exception) {
                // A source that cannot be set or prepared is reported as an unknown error through
                // the same Events path.
                events?.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN)
            }
        }
    }

    fun start() = runCatching { player?.start() }.let { }

    fun pause() = runCatching { player?.pause() }.let { }

    fun seekTo(positionMs: Int) = runCatching { player?.seekTo(positionMs) }.let { }

    fun duration(): Long = runCatching { player?.duration?.toLong() }.getOrNull() ?: 0L

    fun position(): Long = runCatching { player?.currentPosition?.toLong() }.getOrNull() ?: 0L

    /** [channel] 0 plays both channels (guide vocal on); 1 only the right, the music. */
    fun setVolume(volume: Float, channel: Int) =
        runCatching { player?.setVolume(if (channel == 0) volume else 0f, volume) }.let { }

    /** Shifts the pitch by [semitones]. */
    fun setPitch(semitones: Int) =
        runCatching { player?.let { it.playbackParams = PlaybackParams().setPitch(2f.pow(semitones / 12f)) } }.let { }

    /**
     * Stopping is a full release; the next play builds a new player.
     */
    @Synchronized
    fun stop() {
        release()
    }

    @Synchronized
    fun release() {
        // stop may throw in some player states, and release runs regardless.
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
    }

    companion object {
        /**
         * One shared instance, created eagerly; getInstance is callable as a static method from
         * Java.
         */
        private val instance = PlayerManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
