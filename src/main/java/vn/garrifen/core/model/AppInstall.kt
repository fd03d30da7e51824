/*
 * An installable app entry: its name, its file and its MD5 sum.
 */
package vn.garrifen.core.model

data class AppInstall(var name: String = "", var file: String = "", var md5: String = "")
