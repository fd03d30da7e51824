package vn.garrifen.common

import java.io.File

object StorageUtils {
    /** The mounted filesystems (/proc/mounts), one entry a mount point. */
    fun getStorageList(): List<StorageInfo> =
        try {
            File("/proc/mounts").readLines().mapNotNull { line ->
                line.split(' ').getOrNull(1)?.replace("\\040", " ")?.let { StorageInfo().apply { path = it; label = it } }
            }
        } catch (e: Exception) {
            emptyList()
        }
}
