/*
 * Chooses the folder for recordings. It first tries GarrifenR/Recordings under the public Music
 * directory and checks it with a write probe. If that fails, it uses the same subpath under the
 * app's external Music directory, or under filesDir/Music. hasAllFilesAccess reports the all-files
 * permission.
 */
package vn.garrifen.core_service.ragen.audio

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog

/**
 * Centralized storage path resolution. Primary: public Music dir (cần
 * MANAGE_EXTERNAL_STORAGE). Fallback: app-private qua getExternalFilesDir.
 */
object StoragePaths {

    private const val TAG = "storage"

    /**
     * Below API 30 this permission does not exist, so the method returns true.
     */
    fun hasAllFilesAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager()
        else true

    /** Recording dir — fallback app-private nếu primary không writable. */
    fun recordingsDir(ctx: Context): File {
        val primary = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "GarrifenR/Recordings")
        if (canUse(primary)) return primary
        // getExternalFilesDir can return null when external storage is unavailable, so internal
        // storage is used then.
        val fallback = ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: File(ctx.filesDir, "Music")
        return File(fallback, "GarrifenR/Recordings").also { it.mkdirs() }
    }

    private fun canUse(dir: File): Boolean { return try {
        if (!dir.exists() && !dir.mkdirs()) return false.also {
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("" + dir.absolutePath)
        }
        // Creating and then deleting a hidden file shows the folder is actually writable, not
        // merely present.
        val probe = File(dir, ".probe")
        val ok = try { probe.createNewFile() } catch (e: Exception) { false }
        if (ok) probe.delete()
        ok
    } catch (e: Exception) {
        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("canUse exception ${dir.absolutePath}: ${e.message}")
        false
    } }
}
