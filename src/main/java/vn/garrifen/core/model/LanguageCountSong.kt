package vn.garrifen.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A language with how many of its songs lie on the HDD, for the clean-up. */
@Parcelize
data class LanguageCountSong(var id: String = "", var name: String = "", var count: Int = 0) : Parcelable
