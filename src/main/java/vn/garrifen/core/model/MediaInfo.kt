package vn.garrifen.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One item of the play queue. [type]: 1 local HDD song, 3 USB file, 6 YouTube, 7 SoundCloud,
 * 8 MixCloud, 9 LAN server song; [extra] holds the online item's id or URL.
 */
@Parcelize
data class MediaInfo(
    var id: String = "",
    var name: String = "",
    var singer: String = "",
    var type: Int = 0,
    var extra: String = "",
    var location: String = "",
    var ext: String = "",
    var image: String = "",
    var vocal: Int = 0,
    var localState: Int = 0,
    var isAutoPlay: Int = 0,
    var downloadProgress: Int = -1,
    var playlistIndex: Int = -1,
) : Parcelable {
    fun equalsTo(id: String, type: Int): Boolean = this.id == id && this.type == type

    /** YouTube and MixCloud items get random ids, so they are the same item when their [extra] is. */
    fun equalsTo(other: MediaInfo?): Boolean = when {
        other == null -> false
        type in ONLINE_BY_EXTRA -> other.type == type && other.extra == extra
        else -> equalsTo(other.id, other.type)
    }

    private companion object {
        val ONLINE_BY_EXTRA = listOf(6, 8)
    }
}
