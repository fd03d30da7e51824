package vn.garrifen.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** [playerState] 1 playing, 0 not; [audioChannel] 0 vocal (guide voice on). */
@Parcelize
data class MediaPlayerInfo(
    var pitch: Int = 0,
    var volume: Int = 0,
    var audioChannel: Int = 0,
    var playerState: Int = 0,
) : Parcelable
