/*
 * A parcelable language with an id, a code and a name.
 */
package vn.garrifen.db.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Language(var id: Int = 0, var code: String = "", var name: String = "") : Parcelable
