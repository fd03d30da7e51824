/*
 * Gson shape of a license answer: its code, expiry text, owner's mobile number and package type.
 */
package vn.garrifen.core.api.response

import com.google.gson.annotations.SerializedName

data class License(
    var code: String? = null,
    @SerializedName("expired_at") var expiredAt: String = "",
    var user: User = User(),
    @SerializedName("package") var pkg: Package = Package(),
) {
    data class User(var mobile: String = "")

    data class Package(var type: Int = 0)
}
