package vn.garrifen.tvoverlay

import android.graphics.Bitmap
import android.graphics.Typeface
import java.util.concurrent.ConcurrentLinkedQueue

/** Draws the overlay in a GL context that its host owns. */
interface OverlayRenderer {
    fun onGlReady(caps: GlCaps)
    fun onViewport(widthPx: Int, heightPx: Int)
    fun renderFrame(frameTimeNanos: Long)
    fun onGlLost()
}

/** What the GL context can do. */
class GlCaps(val maxTextureSize: Int)

/** The screen the overlay is drawn on. */
interface OverlayHost {
    val densityDpi: Int
}

/** Where a song comes from, shown as a badge before its name. */
enum class SongSource { HDD, USB, YOUTUBE, SOUNDCLOUD, MIXCLOUD, LAN }

class SongInfo(val name: String, val singer: String?, val source: SongSource)

class WifiInfo(val ssid: String, val password: String?, val ip: String?, val qr: Bitmap?)

/** A song's scoring pattern: note onsets (ms), pitches (Hz) and lengths (beats). */
class PitchData(val patternLengthMs: Long, val onsetTimesMs: LongArray, val pitches: FloatArray, val beats: FloatArray)

/** What the presentation asks the overlay to show; applied in order at the next frame. */
sealed class OverlayCommand {
    class SetWatermark(val bitmap: Bitmap?) : OverlayCommand()
    class SetLogoVisible(val visible: Boolean) : OverlayCommand()
    class SetSlider(val bitmap: Bitmap?) : OverlayCommand()
    class SetSongInfo(val info: SongInfo?) : OverlayCommand()
    class SetWifiInfo(val info: WifiInfo?) : OverlayCommand()
    class ShowToast(val text: String?, val durationMs: Long) : OverlayCommand()
    class SetIcon(val icon: Bitmap?, val text: String?) : OverlayCommand()
    class SetLoading(val visible: Boolean, val message: String?) : OverlayCommand()
    class ShowPairCode(val code: String?) : OverlayCommand()
    class SetScore(val score: Int?) : OverlayCommand()
    class SetAnnouncement(val text: String?) : OverlayCommand()
    class SetRecording(val active: Boolean) : OverlayCommand()
    class SetPitchScoring(val data: PitchData?) : OverlayCommand()
    class SetPitchVisible(val visible: Boolean) : OverlayCommand()
    class SetMiniGameVisible(val visible: Boolean) : OverlayCommand()
    class SetMiniGameWheel(val wheel: Bitmap?, val lighting: Bitmap?) : OverlayCommand()
    class SetWheelAngle(val deg: Float) : OverlayCommand()
    class ShowMiniGameResult(val text: String?, val face: Bitmap?) : OverlayCommand()
    object Celebrate : OverlayCommand()
    object Reset : OverlayCommand()
}

/** The sung pitches (time in ms, frequency in Hz), oldest first, the last 512 kept. */
class PitchMarkers {
    private val times = ArrayDeque<Long>()
    private val freqs = ArrayDeque<Float>()

    @Synchronized
    fun add(timeMs: Long, hz: Float) {
        times.addLast(timeMs)
        freqs.addLast(hz)
        while (times.size > 512) { times.removeFirst(); freqs.removeFirst() }
    }

    @Synchronized
    fun clear() { times.clear(); freqs.clear() }

    /** Copies the markers into the arrays; the answer is how many. */
    @Synchronized
    fun snapshot(times: LongArray, freqs: FloatArray): Int {
        val n = minOf(this.times.size, times.size, freqs.size)
        val skip = this.times.size - n
        for (i in 0 until n) {
            times[i] = this.times[skip + i]
            freqs[i] = this.freqs[skip + i]
        }
        return n
    }
}

/** The queue between the presentation (any thread) and the renderer (the GL thread). */
class DefaultOverlayController {
    val commands = ConcurrentLinkedQueue<OverlayCommand>()
    val pitchMarkers = PitchMarkers()

    fun post(command: OverlayCommand) {
        commands.offer(command)
    }
}

/** What the overlay shows now. */
class SceneModel {
    var watermark: Bitmap? = null
    var slider: Bitmap? = null
    var icon: Bitmap? = null
    var wheel: Bitmap? = null
    var lighting: Bitmap? = null
    var resultFace: Bitmap? = null
    var logoVisible = false
    var loadingVisible = false
    var recording = false
    var pitchVisible = false
    var miniGameVisible = false
    var songInfo: SongInfo? = null
    var wifi: WifiInfo? = null
    var toastText: String? = null
    var toastDurationMs = 0L
    var toastStartNanos = -1L
    var iconText: String? = null
    var loadingMessage: String? = null
    var announcement: String? = null
    var resultText: String? = null
    var pairCode: String? = null
    var score: Int? = null
    var pitchData: PitchData? = null
    var wheelAngle = 0f

    fun reset() {
        watermark = null; slider = null; icon = null; wheel = null; lighting = null; resultFace = null
        logoVisible = false; loadingVisible = false; recording = false; pitchVisible = false; miniGameVisible = false
        songInfo = null; wifi = null; toastText = null; toastDurationMs = 0L; toastStartNanos = -1L
        iconText = null; loadingMessage = null; announcement = null; resultText = null
        pairCode = null; score = null; pitchData = null; wheelAngle = 0f
    }
}

/** Density-independent sizes on a TV: dp scaled to the screen's density, never below a 720p screen's. */
class Dimens(private val densityDpi: Int, private val viewportHeightPx: Int) {
    private val scale = maxOf(densityDpi / 160f, viewportHeightPx / 720f)

    fun dp(v: Float): Float = v * scale
}

/** The overlay's text styles. */
class TextStyles(d: Dimens) {
    class Style(val id: String, val color: Int, val typeface: Typeface?, val textSizePx: Float)

    val title = Style("title", 0xFFFFFFFF.toInt(), Typeface.DEFAULT_BOLD, d.dp(24f))
    val body = Style("body", 0xFFFFFFFF.toInt(), Typeface.DEFAULT, d.dp(18f))
    val big = Style("big", 0xFFFFD54F.toInt(), Typeface.DEFAULT_BOLD, d.dp(56f))
    val wifi = Style("wifi", 0xFFE0E0E0.toInt(), Typeface.DEFAULT, d.dp(14f))

    companion object {
        fun sourceLabel(source: SongSource): String = when (source) {
            SongSource.HDD -> "HDD"
            SongSource.USB -> "USB"
            SongSource.YOUTUBE -> "YouTube"
            SongSource.SOUNDCLOUD -> "SoundCloud"
            SongSource.MIXCLOUD -> "MixCloud"
            SongSource.LAN -> "LAN"
        }
    }
}

/** The Wi-Fi corner's lines: network, password and address. */
object WifiLines {
    enum class Icon { NETWORK, PASSWORD, ADDRESS }

    class Line(val text: String, val icon: Icon)

    fun build(wifi: WifiInfo): List<Line> = listOfNotNull(
        Line(wifi.ssid, Icon.NETWORK),
        wifi.password?.takeIf { it.isNotEmpty() }?.let { Line(it, Icon.PASSWORD) },
        wifi.ip?.takeIf { it.isNotEmpty() }?.let { Line(it, Icon.ADDRESS) },
    )
}

enum class Anchor { TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT }

object LayoutUtil {
    /** The top-left corner of a [w]×[h] box at [anchor], [marginX]/[marginY] in from the edges it touches. */
    fun place(anchor: Anchor, w: Float, h: Float, marginX: Float, marginY: Float, viewportW: Float, viewportH: Float): Pair<Float, Float> {
        val left = marginX
        val centerX = (viewportW - w) / 2f
        val right = viewportW - w - marginX
        val top = marginY
        val bottom = viewportH - h - marginY
        return when (anchor) {
            Anchor.TOP_LEFT -> left to top
            Anchor.TOP_CENTER -> centerX to top
            Anchor.TOP_RIGHT -> right to top
            Anchor.CENTER -> centerX to (viewportH - h) / 2f
            Anchor.BOTTOM_LEFT -> left to bottom
            Anchor.BOTTOM_CENTER -> centerX to bottom
            Anchor.BOTTOM_RIGHT -> right to bottom
        }
    }
}
