package vn.garrifen.core_service.cms

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** How the diagnostics' values are written for the CMS; null means "leave it out". */
object DiagFormat {
    class Partition(val path: String, val totalBytes: Long, val availBytes: Long)

    private val LABELS = mapOf(
        "cpu_freq" to "Xung CPU", "temps_c" to "Nhiệt độ", "storage_partitions" to "Phân vùng", "app_installed_count" to "Số ứng dụng",
        "app_heap_used_bytes" to "Heap đã dùng", "app_heap_max_bytes" to "Heap tối đa", "net_type" to "Loại mạng", "app_versions" to "Phiên bản",
        "uss_bound" to "USS", "mqtt_connected" to "Kết nối CMS", "adbd_on" to "ADB mạng", "octhumb" to "Ảnh bìa", "last_error" to "Lỗi gần nhất",
    )

    /** The box models that take the full survey. */
    fun surveyEnabledFor(appType: String): Boolean = appType in setOf("A40", "A40W")

    /** The Vietnamese label of each key that has one. */
    fun labelsFor(keys: List<String>): Map<String, String> = keys.mapNotNull { k -> LABELS[k]?.let { k to it } }.toMap()

    fun cpuFreq(cur: Long?, max: Long?): JSONObject? =
        if (cur == null && max == null) null else JSONObject().put("cur_khz", cur).put("max_khz", max)

    fun temps(list: List<Pair<String, Double>>): JSONObject? =
        if (list.isEmpty()) null else JSONObject().apply { list.forEach { (zone, c) -> put(zone, c) } }

    fun partitions(list: List<Partition>): JSONArray? =
        if (list.isEmpty()) null else JSONArray(list.map { JSONObject().put("path", it.path).put("total", it.totalBytes).put("avail", it.availBytes) })

    /** Installed modules as {name: "version (code)"}; those not installed are left out. */
    fun versions(list: List<Triple<String, String?, Long?>>): JSONObject? {
        val installed = list.filter { it.second != null || it.third != null }
        return if (installed.isEmpty()) null else JSONObject().apply { installed.forEach { (n, v, c) -> put(n, "${v.orEmpty()} (${c ?: 0})") } }
    }

    /** Hit rate of the online thumbnail cache. */
    fun octhumb(hit: Long, miss: Long, evict: Long): String {
        val total = hit + miss
        return "hit=$hit miss=$miss evict=$evict rate=${if (total == 0L) 0 else hit * 100 / total}%"
    }

    fun lastError(code: Int, domain: String, tier: Int, msg: String, tsSec: Long, zone: TimeZone): String {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = zone }.format(Date(tsSec * 1000))
        return "[$time] $domain/$tier #$code $msg"
    }

    /** The USS module's version, when the core knows one. */
    fun ussModuleVersion(code: Int, name: String): Pair<String, Long>? = if (code <= 0 && name.isEmpty()) null else name to code.toLong()
}

/** Extra hardware and system facts for the full diagnostics. */
object DeviceSurvey {
    fun collectInto(c: android.content.Context, hw: JSONObject, sys: JSONObject) {
        hw.put("model", android.os.Build.MODEL).put("board", android.os.Build.BOARD).put("abi", android.os.Build.SUPPORTED_ABIS.firstOrNull())
        sys.put("sdk", android.os.Build.VERSION.SDK_INT).put("package", c.packageName)
    }
}

/** The box's link to the CMS (its heartbeat), as the diagnostics report it. */
object MqttManager {
    @Volatile private var connectedSince = 0L
    @Volatile private var reconnects = 0

    fun onHeartbeat(ok: Boolean) {
        if (ok && connectedSince == 0L) connectedSince = System.currentTimeMillis()
        if (!ok && connectedSince != 0L) { connectedSince = 0L; reconnects++ }
    }

    fun isConnected(): Boolean = connectedSince != 0L

    fun mqttUptimeSec(): Long = if (connectedSince == 0L) 0 else (System.currentTimeMillis() - connectedSince) / 1000

    fun mqttReconnects(): Int = reconnects
}

/** Remote support sessions: none is ever opened by this program. */
object WgSupportCoordinator {
    fun isSessionActive(): Boolean = false
}

/** The content-guard rules the CMS sent; -1 while none was applied. */
object ContentGuardCoordinator {
    @Volatile private var appliedRev = -1

    fun getAppliedRev(): Int = appliedRev
}
