/*
 * Data shapes for online music results. The YouTube search answer is read with Gson, while the
 * SoundCloud, MixCloud and USB file entries are parcelable so they can cross the binder. Defaults
 * keep every field non-null when a key is missing.
 */
package vn.garrifen.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A YouTube search answer, in the Data API's shape. */
data class Youtube(var nextPageToken: String? = null, var items: List<YoutubeVideo> = emptyList()) {
    data class YoutubeVideo(var id: VideoId = VideoId(), var snippet: Snippet = Snippet())

    data class VideoId(var videoId: String = "")

    /**
     * thumbnails is keyed by size name, as the Data API sends it.
     */
    data class Snippet(var title: String = "", var channelTitle: String = "", var thumbnails: Map<String, Thumbnail> = emptyMap())

    data class Thumbnail(var url: String = "")
}

@Parcelize
data class SoundCloud(var id: Long = 0, var title: String = "", var user: User = User()) : Parcelable {
    @Parcelize
    data class User(var username: String = "") : Parcelable
}

@Parcelize
data class MixCloud(var name: String = "", var url: String = "", var user: User = User()) : Parcelable {
    @Parcelize
    data class User(var name: String = "") : Parcelable
}

@Parcelize
data class USBFile(var id: Int = 0, var fileName: String = "", var path: String = "") : Parcelable
