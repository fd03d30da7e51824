package vn.garrifen.common

/** A mounted volume, as the HDD list shows it. */
class StorageInfo {
    var path: String = ""
    var removable: Boolean = false
    var uuid: String = ""
    var label: String = ""
    var desc: String = ""
    var currentHdd: Boolean = false
}
