package vn.garrifen.common

import java.io.File
import java.io.IOException

/** Runs shell commands on the box; a command that exits non-zero throws [IOException]. */
object SystemCommand {
    private val SU_PATHS = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su")
    /** The su binary; the setting `garrifen.su` points it at another one off the box. */
    private val su: String get() = System.getProperty("garrifen.su") ?: "su"

    /** @return the command's output. */
    fun exec(cmd: List<String>): String {
        val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val code = process.waitFor()
        if (code != 0) throw IOException("$cmd exit $code: ${output.trim()}")
        return output
    }

    fun exec(cmd: String): String = exec(listOf("sh", "-c", cmd))

    fun execSu(cmd: String): String = exec(listOf(su, "-c", cmd))

    fun isRooted(): Boolean = (SU_PATHS + su).any { File(it).exists() }

    /** Old silent install: `pm install` as root. */
    fun installApp(apk: File): Boolean =
        runCatching { execSu("pm install -r ${apk.absolutePath}") }.isSuccess
}
