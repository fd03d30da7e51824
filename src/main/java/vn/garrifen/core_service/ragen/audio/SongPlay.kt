package vn.garrifen.core_service.ragen.audio

/**
 * Thông tin một bài hát: id, tên bài và tên ca sĩ.
 */
data class SongPlay(
    val songId: String?,            // null = không biết
    val songName: String? = null,   // tên bài gốc
    val singerName: String? = null,
)
