/*
 * One stream of a video, with its URL, MIME type and quality figures.
 */
package vn.garrifen.uss.youtube

data class AdaptiveFormat(
    val itag: Int,
    val url: String,
    val mimeType: String,
    val bitrate: Int,
    val width: Int,
    val height: Int,
    val fps: Int,
)
