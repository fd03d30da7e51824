package vn.garrifen.core_service.cms

import android.content.Context
import android.os.SystemClock
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import vn.garrifen.common.AdbNet
import vn.garrifen.common.AdbTtl
import vn.garrifen.core_service.App
import vn.garrifen.core_service.VendorApi
import vn.garrifen.core_service.cms.ussbundle.UptimeAcc

/**
 * The box's heartbeat to the CMS: the device's state (DeviceDiag tier 1) and uptime go up; the
 * online source flags, an online-package notice, the version the CMS wants installed, a request for
 * the full diagnostics or for network ADB come back.
 */
object CmsLink {
    private const val PREFS = "core_cms"
    @Volatile private var lastFlags: String? = null
    @Volatile private var lastNotice: String? = null
    @Volatile private var adbDeadline = AdbTtl.NO_DEADLINE

    private fun prefs() = App.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun bootId(): String = runCatching { File("/proc/sys/kernel/random/boot_id").readText().trim() }.getOrNull() ?: UptimeAcc.NO_BOOT_ID

    /** The box's uptime, summed across restarts and reboots. */
    fun uptime(): UptimeAcc {
        val boot = bootId()
        val now = SystemClock.elapsedRealtime()
        val acc = UptimeAcc.fromJson(prefs().getString("uptime", null))?.advance(boot, now) ?: UptimeAcc.start(boot, now)
        prefs().edit().putString("uptime", acc.toJson()).apply()
        return acc
    }

    fun beat() {
        val state = JSONObject()
        DeviceDiag.tier1(state)
        state.put("uptime_acc_ms", uptime().accMs)
        val answer = try {
            JSONObject(VendorApi.post("cms/heartbeat", JSONObject().put("device", App.deviceUniqueId).put("state", state).toString()))
        } catch (e: Exception) {
            MqttManager.onHeartbeat(false)
            return
        }
        MqttManager.onHeartbeat(true)
        answer.optJSONObject("source_flags")?.let { f ->
            if (f.toString() != lastFlags) {
                lastFlags = f.toString()
                App.notifyClient { onSourceFlagsChanged(f.optBoolean("youtube", true), f.optBoolean("soundcloud", true), f.optBoolean("mixcloud", true)) }
            }
        }
        val notice = answer.optJSONObject("notice")
        if (notice?.toString() != lastNotice) {
            lastNotice = notice?.toString()
            val n = notice ?: JSONObject().put("show", false)
            App.notifyClient {
                onOnlinePackageNotice(n.optBoolean("show"), n.optString("title"), n.optString("message"), n.optString("action"), n.optString("kind"))
            }
        }
        answer.optJSONObject("desired")?.let { Ota.onDesired(it) }
        if (answer.optBoolean("full_diag")) runCatching { VendorApi.post("cms/diag", DeviceDiag.buildDiag().toString()) }
        if (answer.has("adb")) adb(answer.optBoolean("adb"))
        if (adbDeadline != AdbTtl.NO_DEADLINE && AdbTtl.expired(adbDeadline, System.currentTimeMillis())) adb(false)
    }

    /** Network ADB on for two hours at most, or off. */
    private fun adb(enable: Boolean) {
        if (enable == (adbDeadline != AdbTtl.NO_DEADLINE)) return
        adbDeadline = if (enable) AdbTtl.deadlineFor(System.currentTimeMillis()) else AdbTtl.NO_DEADLINE
        App.appScope.launch { AdbNet.setEnabled(enable) }
    }

    /** The app is new: it hears the flags and the notice again at the next beat. */
    fun forget() {
        lastFlags = null
        lastNotice = null
    }

    fun start(intervalMs: Long = 60_000) {
        DeviceDiag.debugDumpIfRequested()
        App.appScope.launch {
            while (isActive) {
                beat()
                delay(intervalMs)
            }
        }
    }
}
