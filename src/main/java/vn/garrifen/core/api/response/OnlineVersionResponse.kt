/*
 * Gson shape of the online app version, where app stays null if the answer lacks it.
 */
package vn.garrifen.core.api.response

import com.google.gson.annotations.SerializedName

data class OnlineVersionResponse(var app: App? = null) {
    data class App(@SerializedName("version_code") var versionCode: Int = 0, @SerializedName("version_name") var versionName: String = "")
}
