/*
 * A parcelable singer with an id, a name and an image.
 */
package vn.garrifen.db.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Singer(var id: Int = 0, var name: String = "", var image: String = "") : Parcelable
