/*
 * Extracts every entry of a zip archive under a destination directory and creates parent folders
 * as needed.
 */
package vn.garrifen.common

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

object ZipHelper {
    interface UnzipProgressListener {
        /** [percent] of the archive's entries written so far. */
        fun onUnzipProgress(percent: Int)
    }

    @Throws(IOException::class)
    fun unzip(zip: File, dest: File, listener: UnzipProgressListener?) {
        ZipFile(zip).use { zipFile ->
            val entries = zipFile.entries().toList()
            entries.forEachIndexed { index, entry ->
                val out = File(dest, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    zipFile.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
                // Progress counts entries, not bytes. With 4 entries it reports 25, 50, 75 and
                // 100, and an empty archive never reaches this line.
                listener?.onUnzipProgress((index + 1) * 100 / entries.size)
            }
        }
    }
}
