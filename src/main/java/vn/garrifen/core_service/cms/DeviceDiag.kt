/*
 * Builds a diagnostic snapshot of the Box as JSON. `tier1` adds a few cheap fields to the caller's
 * heartbeat state. `buildDiag` fills four groups (hw, net, app, sys), optionally extends hw and
 * sys with a device survey, then adds a labels map, a 24-hour network-incident summary and an HDD
 * health snapshot. Every field read sits in its own try/catch, so one failing source only drops
 * that key and never the whole result. `debugDumpIfRequested` runs `buildDiag` on a background
 * thread and writes it to logcat in chunks.
 */
package vn.garrifen.core_service.cms

import android.app.ActivityManager
import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.util.Log

import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Locale
import java.util.TimeZone

import kotlin.math.min

import org.json.JSONObject

import vn.garrifen.common.AdbNet
import vn.garrifen.common.hdd.DebugProps
import vn.garrifen.common.hdd.IsoDiag
import vn.garrifen.core.error.ErrorReporter
import vn.garrifen.core_service.App
import vn.garrifen.core_service.OnlineThumbCache
import vn.garrifen.core_service.UssManager
import vn.garrifen.core_service.netquality.NetQualityManager

/**
 * DeviceDiag — thu thập snapshot "chẩn đoán Box".
 *
 * 4 nhóm cố định (hw/net/app/sys) + labels. Mọi đọc field
 * default-khi-lỗi cô lập trong try/catch riêng — lỗi không làm vỡ kết quả.
 *
 * [tier1]: cập nhật state (ram/storage/cpu/uptime/nhiệt) — cũng bọc try/catch
 * riêng từng field.
 */
object DeviceDiag {

    /**
     * Any Throwable from reading `App.context` becomes null, so each caller skips its
     * context-dependent fields instead of failing.
     */
    private fun ctx(): Context? = try { App.context } catch (_: Throwable) { null }

    /** Thu tối thiểu cho heartbeat — bọc try/catch từng field. */
    fun tier1(state: JSONObject) {
        // Without a context no field is written and `state` is left exactly as passed in.
        val c = ctx() ?: return
        try {
            val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            state.put("ram_total_bytes", mi.totalMem).put("ram_avail_bytes", mi.availMem)
        } catch (_: Throwable) {}
        try {
            val stat = StatFs(Environment.getDataDirectory().path)
            // Sizes are block count times block size, e.g. 1,000,000 blocks × 4096 bytes =
            // 4,096,000,000 bytes.
            state.put("storage_total_bytes", stat.blockCountLong * stat.blockSizeLong)
                .put("storage_avail_bytes", stat.availableBlocksLong * stat.blockSizeLong)
        } catch (_: Throwable) {}
        try { state.put("cpu_cores", Runtime.getRuntime().availableProcessors()) } catch (_: Throwable) {}
        // `elapsedRealtime` counts milliseconds since boot, including deep sleep, so 90,500 ms
        // becomes 90 after integer division.
        try { state.put("uptime_sec", SystemClock.elapsedRealtime() / 1000) } catch (_: Throwable) {}
        // Heartbeat dễ phát hiện quá nhiệt — gửi nhiệt max nếu đọc được.
        hottestTempC()?.let { state.put("cpu_temp_c", it) }
    }

    /** JSONObject diag đầy đủ. */
    fun buildDiag(): JSONObject {
        // Each step below adds its key independently, so a failure in one section leaves every
        // other key of `root` in place.
        val root = JSONObject()
        try { root.put("ts", System.currentTimeMillis() / 1000) } catch (_: Throwable) {}

        // The groups are built before the survey because `DeviceSurvey.collectInto` writes extra
        // fields into `hw` and `sys`.
        val hw = hwGroup()
        val net = netGroup()
        val app = appGroup()
        val sys = sysGroup()
        // Survey chỉ chạy khi bật cho loại app hiện tại.
        // Heartbeat (tier1) KHÔNG gọi hàm này nên không bị ảnh hưởng.
        try {
            val c = ctx()
            // The survey depends on a non-null context and on `DiagFormat.surveyEnabledFor`
            // returning true for `App.appType`; an exception here only skips the survey.
            if (c != null && DiagFormat.surveyEnabledFor(App.appType)) {
                DeviceSurvey.collectInto(c, hw, sys)
            }
        } catch (_: Throwable) {}
        // Labels are gathered after this step and after the survey, so keys added by the survey
        // are included when labels are requested.
        root.put("hw", hw).put("net", net).put("app", app).put("sys", sys)

        // labels map — chỉ những field có mặt trong 4 nhóm.
        try {
            // Keys are collected from all four groups in order, so `labelsFor` sees only the
            // fields actually present in this snapshot.
            val present = ArrayList<String>()
            for (grp in listOf(hw, net, app, sys)) {
                val keys = grp.keys()
                while (keys.hasNext()) present.add(keys.next())
            }
            val all = DiagFormat.labelsFor(present)
            val lab = JSONObject()
            for ((k, v) in all) lab.put(k, v)
            root.put("labels", lab)
        } catch (_: Throwable) {}

        // net_quality — verdict + số incident 24h qua theo cause.
        // Cô lập try/catch: không làm vỡ diag.
        netQualityGroup()?.let { root.put("net_quality", it) }

        // hdd_health — snapshot IsoDiag (kèm 20 dòng log). Cô lập try/catch:
        // lỗi KHÔNG làm vỡ diag.
        try { root.put("hdd_health", IsoDiag.snapshot(20)) } catch (_: Throwable) {}
        return root
    }

    /**
     * JSONObject net_summary: [verdict] + [incidents24h] + [perSource] (số thô,
     * không format).
     */
    fun buildNetSummary(
        verdict: String, incidents24h: Int,
        perSource: Map<String, Int>,
    ): JSONObject {
        val src = JSONObject()
        for ((c, n) in perSource) src.put(c, n)
        return JSONObject().apply {
            put("verdict", verdict)
            put("incidents_24h", incidents24h)
            put("by_source", src)
        }
    }

    /**
     * Gom từ NetQualityManager → [buildNetSummary]: verdict hiện tại + đếm
     * incident 24h qua trong tail (tối đa 500 dòng), theo cause. Dòng lỗi bị bỏ
     * qua. Bọc try/catch — lỗi trả null, KHÔNG làm vỡ diag.
     */
    private fun netQualityGroup(): JSONObject? {
        return try {
            val verdict = NetQualityManager.currentVerdict()
            val tail = NetQualityManager.pullTail(500)
            // The cutoff is 24 hours in milliseconds: 24 × 3,600,000 = 86,400,000 ms before now.
            val cutoff = System.currentTimeMillis() - 24L * 3_600_000L
            var count = 0
            val per = LinkedHashMap<String, Int>()
            for (line in tail) {
                try {
                    val o = JSONObject(line)
                    // Only lines whose `kind` is "incident" are counted; other log kinds in the
                    // tail are skipped.
                    if (o.optString("kind") != "incident") continue
                    // A missing `ts` reads as 0, which is always below the cutoff, so such entries
                    // drop out. For example, with now = 100,000,000 ms, an entry at 20,000,000 ms
                    // is older than the cutoff of 13,600,000 ms.
                    if (o.optLong("ts", 0L) < cutoff) continue
                    // The cause defaults to "unknown" when it is missing or empty. A line that
                    // fails to parse is caught by the inner catch and does not affect the count.
                    count++
                    val c = o.optString("cause", "").ifEmpty { "unknown" }
                    per[c] = (per[c] ?: 0) + 1
                } catch (_: Throwable) {}
            }
            // `LinkedHashMap` keeps the causes in the order they were first seen, and
            // `buildNetSummary` copies them in that order into `by_source`.
            buildNetSummary(verdict, count, per)
        } catch (_: Throwable) { null }
    }

    @Suppress("DEPRECATION")
    private fun hwGroup(): JSONObject {
        val g = JSONObject()
        try {
            // Both frequencies come from cpu0's sysfs files; an unreadable or non-numeric file
            // arrives as null, and the key is written only when `cpuFreq` returns non-null.
            val cpu = DiagFormat.cpuFreq(
                readLongFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"),
                readLongFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")
            )
            if (cpu != null) g.put("cpu_freq", cpu)
        } catch (_: Throwable) {}
        try {
            // A null list, from a thrown exception in `tempsList`, skips formatting; an empty list
            // is still passed to `DiagFormat.temps`.
            val t = tempsList()?.let { DiagFormat.temps(it) }
            if (t != null) g.put("temps_c", t)
        } catch (_: Throwable) {}
        try {
            // `storagePartitions` already drops paths that `StatFs` cannot read, so only
            // measurable mounts reach `DiagFormat.partitions`.
            val parts = DiagFormat.partitions(storagePartitions())
            if (parts != null) g.put("storage_partitions", parts)
        } catch (_: Throwable) {}
        try {
            val c = ctx()
            if (c != null)
                // The count is the size of the list `getInstalledPackages(0)` returns to this app.
                g.put("app_installed_count",
                    c.packageManager.getInstalledPackages(0).size)
        } catch (_: Throwable) {}
        try {
            val rt = Runtime.getRuntime()
            // Used heap is the JVM's current heap size minus its free part, e.g. 64 MB total − 20
            // MB free = 44 MB used; the max is the heap's upper bound.
            g.put("app_heap_used_bytes", rt.totalMemory() - rt.freeMemory())
                .put("app_heap_max_bytes", rt.maxMemory())
        } catch (_: Throwable) {}
        return g
    }

    @Suppress("DEPRECATION")
    private fun netGroup(): JSONObject {
        val g = JSONObject()
        val c = ctx()
        // net_type
        try {
            // A null context makes `cm` null, so `ni` is null and `net_type` falls through to
            // "none".
            val cm = c?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val ni = cm?.activeNetworkInfo
            // Ethernet, Wi-Fi and mobile map to fixed names; any other connected type is "other",
            // and no active network or a disconnected one is "none".
            g.put("net_type", when (ni?.type) {
                ConnectivityManager.TYPE_ETHERNET -> "eth"
                ConnectivityManager.TYPE_WIFI -> "wifi"
                ConnectivityManager.TYPE_MOBILE -> "cellular"
                else -> if (ni?.isConnected == true) "other" else "none"
            })
        } catch (_: Throwable) {}
        // ip eth0 / wlan0
        try { ipv4Of("eth0")?.let { g.put("ip_eth0", it) } } catch (_: Throwable) {}
        // `ipv4Of` returns null when the interface is absent or has no non-loopback IPv4 address,
        // so the key is then omitted.
        try { ipv4Of("wlan0")?.let { g.put("ip_wlan0", it) } } catch (_: Throwable) {}
        // mac eth0
        try {
            // The MAC is read from sysfs text and trimmed of its trailing newline; an unreadable
            // file or empty content omits the key.
            val mac = readTextFile("/sys/class/net/eth0/address")?.trim()
            if (!mac.isNullOrEmpty()) g.put("mac_eth0", mac)
        } catch (_: Throwable) {}
        // wifi SSID/RSSI/speed
        try {
            val wm = c?.applicationContext
                ?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val wi = wm?.connectionInfo
            // A `networkId` of -1 means no configured Wi-Fi network is connected, so SSID, RSSI
            // and link speed are written only while associated.
            if (wi != null && wi.networkId != -1) {
                // Android reports the SSID in double quotes; trimming them gives the bare name,
                // and the placeholder "<unknown ssid>" is not written.
                val ssid = wi.ssid?.trim('"') ?: ""
                if (ssid.isNotEmpty() && ssid != "<unknown ssid>") g.put("wifi_ssid", ssid)
                g.put("wifi_rssi_dbm", wi.rssi)
                g.put("wifi_link_mbps", wi.linkSpeed)
            }
        } catch (_: Throwable) {}
        // dns / gateway (API 23+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val cm = c?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                // `LinkProperties` is taken from the active network only; only the first DNS
                // server is reported.
                val lp = cm?.activeNetwork?.let { cm.getLinkProperties(it) }
                lp?.dnsServers?.firstOrNull()?.hostAddress?.let { g.put("dns", it) }
                // The gateway is the first default route whose gateway is an IPv4 address, so
                // IPv6-only default routes are ignored.
                val gw = lp?.routes
                    ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
                    ?.gateway
                gw?.hostAddress?.let { g.put("gateway", it) }
            } catch (_: Throwable) {}
        }
        return g
    }

    private fun appGroup(): JSONObject {
        val g = JSONObject()
        // This packs a name with an optional (versionName, versionCode) pair; a null pair yields
        // null for both version parts.
        fun item(name: String, ver: Pair<String, Long>?): Triple<String, String?, Long?> =
            Triple(name, ver?.first, ver?.second)
        // app_versions — KTV/USS/WG + rAgent (biến thể đầu tiên đã cài).
        try {
            // The candidates are tried in list order, and the first one `pkgVer` finds installed
            // is reported as "rAgent"; if none is installed the value stays null.
            var running: Pair<String, Long>? = null
            for (p in listOf("vn.garrifen.ragent.latest", "vn.garrifen.ragent.modern",
                "vn.garrifen.ragent", "vn.garrifen.r.kitkat")) {
                running = pkgVer(p)
                if (running != null) break
            }
            // The version list is written only when `DiagFormat.versions` returns non-null.
            val vers = DiagFormat.versions(listOf(
                item("KTV", pkgVer("vn.garrifen.ktv")),
                item("USS", ussModuleVer()),
                item("WG", pkgVer("vn.garrifen.wg")),
                item("rAgent", running),
            ))
            if (vers != null) g.put("app_versions", vers)
        } catch (_: Throwable) {}
        try { g.put("uss_bound", UssManager.isBound()) } catch (_: Throwable) {}
        try {
            g.put("mqtt_connected", MqttManager.isConnected())
                .put("mqtt_uptime_sec", MqttManager.mqttUptimeSec())
                .put("mqtt_reconnects", MqttManager.mqttReconnects())
        } catch (_: Throwable) {}
        // adbd — prop service.adb.tcp.port + cổng có đang mở (AdbNet)
        try {
            // A missing or non-numeric property gives port 0, so `adbd_on` is then false.
            // `adbd_listen` reports `AdbNet.portOpen()` separately from the property.
            val port = getProp("service.adb.tcp.port")?.toIntOrNull() ?: 0
            g.put("adbd_on", port > 0).put("adbd_port", port)
                .put("adbd_listen", AdbNet.portOpen())
        } catch (_: Throwable) {}
        try { g.put("wg_session_active", WgSupportCoordinator.isSessionActive()) }
        catch (_: Throwable) {}
        // octhumb — thống kê OnlineThumbCache, in gọn qua DiagFormat.octhumb
        try {
            // The stats triple is destructured in the order hit, miss, evict.
            val (hit, miss, evict) = OnlineThumbCache.stats()
            g.put("octhumb", DiagFormat.octhumb(hit, miss, evict))
        } catch (_: Throwable) {}
        // cg_rev
        try {
            val rev = ContentGuardCoordinator.getAppliedRev()
            // Only non-negative revisions are written; a negative value from `getAppliedRev`
            // leaves `cg_rev` out.
            if (rev >= 0) g.put("cg_rev", rev)
        } catch (_: Throwable) {}
        // last_error — định dạng qua DiagFormat
        try {
            val e = ErrorReporter.getLast()
            if (e != null) {
                // The device's default time zone is passed so that `lastError` can format the
                // error timestamp in local time.
                val line = DiagFormat.lastError(e.code, e.domain, e.tier,
                    e.msg, e.tsSec, TimeZone.getDefault())
                g.put("last_error", line)
            }
        } catch (_: Throwable) {}
        return g
    }

    /** (versionName, versionCode) của module USS — null nếu lỗi. */
    private fun ussModuleVer(): Pair<String, Long>? = try {
        // Code and name come from `UssManager`; any exception from either call or from formatting
        // yields null.
        DiagFormat.ussModuleVersion(UssManager.getUssVersionCode(), UssManager.getUssVersionName())
    } catch (_: Throwable) { null }

    /** (versionName, versionCode) của một package — null nếu chưa cài hoặc lỗi. */
    private fun pkgVer(pkg: String): Pair<String, Long>? = try {
        val c = ctx() ?: return null
        val pi = c.packageManager.getPackageInfo(pkg, 0)
        // `longVersionCode` exists from API 28 (P); older releases fall back to the int
        // `versionCode`. A null `versionName` becomes an empty string.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        (pi.versionName ?: "") to code
    } catch (_: Throwable) { null }

    @Suppress("DEPRECATION")
    private fun sysGroup(): JSONObject {
        val g = JSONObject()
        try { g.put("box_time_epoch", System.currentTimeMillis() / 1000) } catch (_: Throwable) {}
        try { g.put("timezone", TimeZone.getDefault().id) } catch (_: Throwable) {}
        try { g.put("locale", Locale.getDefault().toString()) } catch (_: Throwable) {}
        // boot_time_epoch — giờ hệ thống trừ uptime; lệch nếu đồng hồ Box sai.
        try { g.put("boot_time_epoch",
            (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000) } catch (_: Throwable) {}
        // screen_on
        try {
            val c = ctx()
            val pm = c?.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // API 20 and later use `isInteractive`; older releases use the deprecated
            // `isScreenOn`. A null manager leaves `on` null, and the key is omitted.
            val on = if (Build.VERSION.SDK_INT >= 20) pm?.isInteractive else pm?.isScreenOn
            if (on != null) g.put("screen_on", on)
        } catch (_: Throwable) {}
        // volume_pct
        try {
            val c = ctx()
            val am = c?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (am != null) {
                val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                // Integer percentage of the music stream, e.g. 7 of 15 gives 700 / 15 = 46; a max
                // of 0 is skipped to avoid division by zero.
                if (max > 0) g.put("volume_pct", cur * 100 / max)
            }
        } catch (_: Throwable) {}
        return g
    }

    /**
     * Chạy trên daemon thread khi prop debug.garrifen.diag_dump = "1": chờ 30s,
     * build diag, log "C|"-chunk ≤1000 ký tự. Async — không chặn nơi gọi.
     */
    fun debugDumpIfRequested() {
        // The dump runs only when the debug property is exactly "1"; otherwise nothing starts.
        if (DebugProps.get("debug.garrifen.diag_dump") != "1") return
        // The work runs on its own thread named "diag-dump", so the caller returns at once.
        val t = Thread({
            try {
                Thread.sleep(30_000)
                val t0 = SystemClock.elapsedRealtime()
                // Build time is measured with `elapsedRealtime`, which does not jump when the wall
                // clock changes.
                val s = buildDiag().toString()
                val ms = SystemClock.elapsedRealtime() - t0
                // The size is counted in UTF-8 bytes, which can exceed the character count when
                // the text holds non-ASCII content.
                Log.i(TAG, "BEGIN bytes=${s.toByteArray(Charsets.UTF_8).size} build_ms=$ms")
                var i = 0
                // The JSON is split into chunks of at most 1000 characters, e.g. a 2,500-character
                // string logs chunks 0–1000, 1000–2000 and 2000–2500, each prefixed with "C|"
                // between BEGIN and END.
                while (i < s.length) {
                    val j = min(s.length, i + 1000)
                    Log.i(TAG, "C|" + s.substring(i, j))
                    i = j
                }
                Log.i(TAG, "END")
            } catch (t: Throwable) {
                Log.e(TAG, "lỗi: ${t.message}")
            }
        }, "diag-dump")
        // As a daemon thread, it does not keep the process alive while it sleeps or logs.
        t.isDaemon = true
        t.start()
    }

    // ─── thu Linux ───

    /** Đọc file hệ thống, ép thô sang Long. Lỗi/file không tồn tại → null. */
    private fun readLongFile(path: String): Long? =
        readTextFile(path)?.trim()?.toLongOrNull()

    /**
     * An unreadable or missing path returns null without throwing, so callers treat absent sysfs
     * nodes as missing values.
     */
    private fun readTextFile(path: String): String? = try {
        val f = File(path)
        if (f.canRead()) f.readText() else null
    } catch (_: Throwable) { null }

    private fun getProp(key: String): String? = try {
        // `SystemProperties.get(String)` is reached by reflection; a missing class or method, or a
        // failed call, returns null.
        val c = Class.forName("android.os.SystemProperties")
        val m = c.getMethod("get", String::class.java)
        m.invoke(null, key) as? String
    } catch (_: Throwable) { null }

    /** Các phân vùng đọc được StatFs. */
    private fun storagePartitions(): List<DiagFormat.Partition> {
        val out = ArrayList<DiagFormat.Partition>()
        val candidates = ArrayList<String>()
        // The data directory and the primary emulated storage are always tried, and each entry
        // under /mnt/media_rw is appended after them.
        candidates.add(Environment.getDataDirectory().path)
        candidates.add("/storage/emulated/0")
        try {
            File("/mnt/media_rw").listFiles()?.forEach { candidates.add(it.absolutePath) }
        } catch (_: Throwable) {}
        // `distinct()` keeps the first occurrence of each path, so a path listed twice is measured
        // once; a path where `StatFs` throws is skipped.
        for (path in candidates.distinct()) {
            try {
                val s = StatFs(path)
                val total = s.blockCountLong * s.blockSizeLong
                val avail = s.availableBlocksLong * s.blockSizeLong
                out.add(DiagFormat.Partition(path, total, avail))
            } catch (_: Throwable) {}
        }
        return out
    }

    /** /sys/class/thermal/thermal_zone*\/{type,temp} (milli → °C). */
    private fun tempsList(): List<Pair<String, Double>>? = try {
        val out = ArrayList<Pair<String, Double>>()
        val dir = File("/sys/class/thermal")
        // Zones are sorted by name as strings, so "thermal_zone10" comes before "thermal_zone2".
        val files = dir.listFiles { f -> f.name.startsWith("thermal_zone") }
            ?.sortedBy { it.name }
        files?.forEach { f ->
            readLongFile(f.absolutePath + "/temp")?.let { milli ->
                val type = readTextFile(f.absolutePath + "/type")?.trim() ?: f.name
                out.add(type to milliToC(milli))
            }
        }
        out
    } catch (_: Throwable) { null }

    /** Nhiệt độ max từ thermal_zone*\/temp (null nếu không có). */
    private fun hottestTempC(): Double? = try {
        val dir = File("/sys/class/thermal")
        val files = dir.listFiles { f -> f.name.startsWith("thermal_zone") }
        // The highest reading across all zones wins; if no zone yields a number, null is returned
        // and `tier1` omits `cpu_temp_c`.
        var maxC: Double? = null
        files?.forEach { f ->
            readLongFile(f.absolutePath + "/temp")?.let { milli ->
                val c = milliToC(milli)
                if (maxC == null || c > maxC!!) maxC = c
            }
        }
        maxC
    } catch (_: Throwable) { null }

    /**
     * Readings above 1000 are treated as millidegrees, e.g. 45,000 becomes 45.0; smaller readings
     * such as 45 are taken as degrees already.
     */
    private fun milliToC(milli: Long): Double =
        if (milli > 1000) milli / 1000.0 else milli.toDouble()

    /** IPv4 của iface (null nếu không gán). */
    private fun ipv4Of(iface: String): String? = try {
        val ni = NetworkInterface.getByName(iface)
        // An unknown interface gives a null enumeration, which the local `toList` turns into an
        // empty list, so the result is null.
        ni?.inetAddresses.toList()
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    } catch (_: Throwable) { null }

    /**
     * This drains the enumeration into a list and accepts null receivers by returning an empty
     * list.
     */
    private fun java.util.Enumeration<InetAddress>?.toList(): List<InetAddress> {
        val out = ArrayList<InetAddress>()
        this?.let { while (it.hasMoreElements()) out.add(it.nextElement()) }
        return out
    }

    /**
     * All `debugDumpIfRequested` output, including the error line, is logged under this tag.
     */
    private const val TAG = "OkDiagDump"
}
