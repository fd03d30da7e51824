/*
 * Checks that yt-dlp format records, read from JSON by Gson or built in code, become
 * AdaptiveFormat values: the mime type is built from the extension and the video codec (the audio
 * codec when vcodec is "none"), and kbit/s rates are multiplied by 1000.
 */
package vn.garrifen.uss

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import vn.garrifen.uss.youtube.AdaptiveFormat
import vn.garrifen.uss.youtube.YtDlpFormat

class YtDlpFormatTest {
    @Test
    fun ytDlpFormatsBecomeAdaptiveFormats() {
        val audio = Gson().fromJson(
            """{"format_id":"140","url":"http://h/a","acodec":"mp4a.40.2","vcodec":"none","abr":128.5,"tbr":130}""",
            YtDlpFormat::class.java,
        )
        // For audio, abr is used over tbr: 128.5 gives 128500.
        assertEquals(AdaptiveFormat(140, "http://h/a", "audio/mp4; codecs=\"mp4a.40.2\"", 128500, 0, 0, 30), audio.toAdaptiveFormat())
        val video = YtDlpFormat(formatId = "hls-1", vcodec = "avc1", acodec = "mp4a", tbr = 900.0, width = 1280, height = 720, fps = 25.0)
        // A format_id that is not a number gives id 0, and no url gives "".
        assertEquals(AdaptiveFormat(0, "", "video/mp4; codecs=\"avc1\"", 900000, 1280, 720, 25), video.toAdaptiveFormat())
        val webm = YtDlpFormat(formatId = "251", acodec = "opus", vcodec = "none", ext = "webm", abr = 160.0)
        assertEquals("audio/webm; codecs=\"opus\"", webm.toAdaptiveFormat().mimeType)
    }
}
