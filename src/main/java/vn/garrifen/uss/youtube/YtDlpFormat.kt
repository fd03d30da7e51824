/*
 * Holds one yt-dlp format entry as Gson reads it, with defaults for absent fields. It converts the
 * entry to an AdaptiveFormat by deriving a MIME type, a bitrate in bit/s and an integer itag.
 */
package vn.garrifen.uss.youtube

import com.google.gson.annotations.SerializedName

data class YtDlpFormat(
    @SerializedName("format_id") val formatId: String = "",
    val url: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val fps: Double = 0.0,
    val vcodec: String = "",
    val acodec: String = "",
    val ext: String = "",
    val tbr: Double = 0.0,
    val vbr: Double = 0.0,
    val abr: Double = 0.0,
) {
    fun toAdaptiveFormat(): AdaptiveFormat {
        // A format counts as audio only when acodec names a codec and vcodec is empty or none, so
        // a format with both codecs is treated as video.
        val isAudio = acodec.isNotEmpty() && acodec != "none" && (vcodec.isEmpty() || vcodec == "none")
        // The container follows the ext field: webm, or mp4 for anything else.
        val container = if (ext == "webm") "webm" else "mp4"
        val mimeType = when {
            isAudio -> "audio/$container; codecs=\"$acodec\""
            vcodec.isNotEmpty() && vcodec != "none" -> "video/$container; codecs=\"$vcodec\""
            else -> "video/$container"
        }
        // yt-dlp reports bitrates in kbit/s
        val bitrate = when {
            // Audio prefers abr and video prefers vbr, and either falls back to tbr, else 0; for
            // example, abr 128.5 gives 128500.
            isAudio && abr > 0 -> (abr * 1000).toInt()
            !isAudio && vbr > 0 -> (vbr * 1000).toInt()
            tbr > 0 -> (tbr * 1000).toInt()
            else -> 0
        }
        // Non-numeric format ids become itag 0, and fps is truncated, so 29.97 gives 29, while 0
        // or less becomes 30.
        return AdaptiveFormat(
            itag = formatId.toIntOrNull() ?: 0,
            url = url,
            mimeType = mimeType,
            bitrate = bitrate,
            width = width,
            height = height,
            fps = if (fps > 0) fps.toInt() else 30,
        )
    }
}
