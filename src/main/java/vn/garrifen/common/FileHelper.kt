/*
 * Static helpers that copy a bundled asset into a file, creating its parent directory when
 * missing, and build paths from segments, either as nested File objects or as a slash-joined
 * string.
 */
package vn.garrifen.common

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import org.slf4j.LoggerFactory

class FileHelper {
    companion object {
        private const val TAG = "FileHelper"

        /**
         * Any exception, including a missing asset, is logged with its stack trace and turned into
         * a false result instead of being thrown.
         */
        fun copyFromAssetToInternal(context: Context, from: String, to: File): Boolean {
            return try {
                context.assets.open(from).use { inputStream ->
                    // Tạo thư mục nếu cần
                    to.parentFile.takeIf { !it.exists() }?.mkdirs()

                    FileOutputStream(to).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                LoggerFactory.getLogger("SMCLog").debug("asset file $from: size: ${to.length()}")
                true
            } catch (e: Exception) {
                LoggerFactory.getLogger("SMCLog").error("Error copying file $from: $e")
                SMCLog.printStackTrace(e)
                false
            }
        }

        /**
         * Each segment is resolved against the previous result, so (base, "a", "b") gives
         * base/a/b.
         */
        fun buildPath(base: File, vararg segments: String): File {
            var result = base
            for (s in segments) {
                result = File(result, s)
            }
            return result
        }

        /**
         * Segments are trimmed and empty ones skipped, and a slash is inserted only when the
         * result does not already end with one. For example, (" a/", "", "b") gives "a/b", and
         * ("a", "/b") gives "a//b" because leading slashes are kept.
         */
        fun buildPath(vararg segments: String): String {
            var result = ""
            for (s in segments) {
                var segment = s.trim()
                if (segment.isNotEmpty()) {
                    if (result.isNotEmpty()) {
                        segment = if (result.endsWith("/")) {
                            "$result$segment"
                        } else {
                            "$result/$segment"
                        }
                    }
                    result = segment
                }
            }
            return result
        }


    }
}
