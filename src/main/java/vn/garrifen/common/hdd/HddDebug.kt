package vn.garrifen.common.hdd

import android.util.Log
import java.io.IOException
import vn.garrifen.core_service.App

/** Reads the box's system properties (android.os.SystemProperties, hidden from apps). */
object DebugProps {
    fun get(key: String): String? = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String?
    } catch (e: Exception) {
        null
    }
}

/** A fault to try the HDD code's error paths with: set debug.garrifen.hdd_fault to the operation's name. */
object HddFault {
    fun inject(op: String) {
        if (DebugProps.get("debug.garrifen.hdd_fault") == op) throw IOException("injected HDD fault: $op")
    }
}

/** Structured log lines: "event key=value …". */
object IsoLog {
    private fun line(event: String, kv: Array<out Pair<String, Any?>>) =
        (listOf(event) + kv.map { (k, v) -> "$k=$v" }).joinToString(" ")

    fun w(tag: String, event: String, vararg kv: Pair<String, Any?>) = line(event, kv).let { IsoDiag.note(it); Log.w(tag, it) }

    fun i(tag: String, event: String, vararg kv: Pair<String, Any?>) = line(event, kv).let { IsoDiag.note(it); Log.i(tag, it) }
}

/** The HDD's health for the diagnostics, with the newest lines of its log. */
object IsoDiag {
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun note(line: String) {
        lines.addLast(line)
        while (lines.size > 200) lines.removeFirst()
    }

    @Synchronized
    fun snapshot(logLines: Int): org.json.JSONObject {
        val root = App.hddRootPath
        val dir = java.io.File(root)
        return org.json.JSONObject()
            .put("root", root)
            .put("present", root.isNotEmpty() && dir.isDirectory)
            .put("free_bytes", if (dir.isDirectory) dir.usableSpace else 0L)
            .put("log", org.json.JSONArray(lines.toList().takeLast(logLines)))
    }
}
