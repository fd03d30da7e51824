package vn.garrifen.common

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's logger: every line goes to logcat and, once [configLogging] enables it, is also
 * appended to a log file. Named slf4j loggers take their names from [formatTag].
 */
object SMCLog {
    private const val TAG = "SMCLog"
    @Volatile private var logFile: File? = null
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun formatTag(tag: String): String = "SMC_$tag"

    /** Turns file logging on (into `<logDir>/<fileName>.log`) or off; [configDir] keeps the choice. */
    fun configLogging(ctx: Context, configDir: File, logDir: File, enable: Boolean, fileName: String) {
        configDir.mkdirs()
        File(configDir, "logging").writeText(if (enable) "1" else "0")
        logFile = if (enable) File(logDir.apply { mkdirs() }, "$fileName.log") else null
        Log.i(TAG, "file logging ${if (enable) "on: $logFile" else "off"} (${ctx.packageName})")
    }

    fun d(msg: String) = d(TAG, msg)

    fun d(tag: String, msg: String) = write(Log.DEBUG, tag, msg, null)

    fun debug(msg: String) = d(TAG, msg)

    fun info(msg: String) = write(Log.INFO, TAG, msg, null)

    fun e(tag: String, msg: String) = write(Log.ERROR, tag, msg, null)

    fun e(msg: String, t: Throwable) = write(Log.ERROR, TAG, msg, t)

    fun error(msg: String) = write(Log.ERROR, TAG, msg, null)

    fun error(msg: String, t: Throwable) = write(Log.ERROR, TAG, msg, t)

    fun printStackTrace(t: Throwable) = write(Log.ERROR, TAG, t.toString(), t)

    private fun write(priority: Int, tag: String, msg: String, t: Throwable?) {
        val text = if (t == null) msg else msg + "\n" + Log.getStackTraceString(t)
        Log.println(priority, tag, text)
        val file = logFile ?: return
        synchronized(this) {
            runCatching { FileWriter(file, true).use { it.write("${timeFormat.format(Date())} $tag: $text\n") } }
        }
    }
}
