package vn.garrifen.common

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Cài bộ bắt sập native (thư viện garrifen_crashcatch) ghi báo vào
 * filesDir/crash/native-<tag>.log. Chỉ cài một lần.
 */
object NativeCrashCatcher {
    private const val TAG = "NativeCrash"
    @Volatile private var installed = false

    /** @param processTag để phân biệt nguồn crash theo process. */
    @Synchronized
    fun install(ctx: Context, processTag: String) {
        if (installed) return
        // The flag is set before loading, so a failed load is never retried.
        installed = true
        try {
            System.loadLibrary("garrifen_crashcatch")
            val dir = File(ctx.filesDir, "crash").apply { if (!exists()) mkdirs() }
            val file = File(dir, "native-$processTag.log").absolutePath
            // Only a return of 1 counts as installed; any other value is logged as a failed
            // install.
            val ok = garrifenCrashInstall(file) == 1
            Log.i(TAG, "bắt crash native: ${if (ok) "đã cài" else "cài hỏng"} → $file")
        } catch (e: Throwable) {
            // Không fatal: thiếu .so thì bỏ qua.
            Log.e(TAG, "không cài được bộ bắt crash native: $e")
        }
    }

    /** Đọc các báo crash native đã ghi (mỗi file tối đa 20 000 ký tự cuối), nối lại. */
    fun reports(ctx: Context): String {
        // Empty files are skipped. Any error yields an empty string.
        return try {
            val dir = File(ctx.filesDir, "crash")
            dir.listFiles()
                ?.filter { it.isFile && it.length() > 0 }
                ?.joinToString("\n\n") { "=== ${it.name} ===\n${it.readText().takeLast(20_000)}" }
                ?: ""
        } catch (_: Throwable) { "" }
    }

    private external fun garrifenCrashInstall(reportPath: String): Int
}
