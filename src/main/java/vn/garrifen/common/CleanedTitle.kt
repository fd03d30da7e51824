package vn.garrifen.common

/** Tên bài đã gọt, cờ karaoke/remix và giọng (tone) nếu có. */
data class CleanedTitle(
    val display: String,
    val karaoke: Boolean,
    val remix: Boolean,
    val tone: String?,
)
