/*
 * Version data that the core turns into JSON for the app.
 */
package vn.garrifen.core.model

data class AppVersion(
    var code: Int = 0,
    var name: String = "",
    var build: String = "",
    var displayName: String = "",
)
