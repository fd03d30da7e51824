package vn.garrifen.core_service.cms.hdd

enum class HddState { NONE, ERROR, READONLY, FULL, OK }

data class HddMount(val readOnly: Boolean)

/** One look at the HDD, as [HddClassifier] judges it. */
data class HddProbe(
    val root: String,
    val statOutcome: String,
    val songsDirReadable: Boolean?,
    val recentErrors10m: Int,
    val mount: HddMount?,
    val fsReadOnly: Boolean?,
    val totalBytes: Long?,
    val freeBytes: Long?,
)
