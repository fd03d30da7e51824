/*
 * A parcelable song category with an id and a name.
 */
package vn.garrifen.db.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Category(var id: Int = 0, var name: String = "") : Parcelable
