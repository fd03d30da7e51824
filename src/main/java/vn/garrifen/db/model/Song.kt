package vn.garrifen.db.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import vn.garrifen.core.model.MediaInfo

/** A song of the main DB; [localState] 1 when its file lies on the HDD. */
@Parcelize
data class Song(
    @JvmField var id: Int = 0,
    var name: String = "",
    var singer: String = "",
    var singerId: Int = 0,
    var categoryId: Int = 0,
    var languageId: Int = 0,
    var ext: String = "",
    var localState: Int = 0,
    var image: String = "",
) : Parcelable {
    fun getId(): Int = id

    /** A song of the DB plays as a local HDD item (type 1). */
    fun toMediaInfo(): MediaInfo = MediaInfo(
        id = id.toString(),
        name = name,
        singer = singer,
        type = 1,
        ext = ext,
        image = image,
        localState = localState,
    )
}
