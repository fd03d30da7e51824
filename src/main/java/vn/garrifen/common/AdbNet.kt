package vn.garrifen.common

import java.net.InetSocketAddress
import java.net.Socket

import org.slf4j.LoggerFactory

import vn.garrifen.core_service.App

/**
 * Mở/đóng ADB-qua-WiFi (cổng 5555) của chính máy này.
 *
 * A40/A40W: chạy `su -c` trực tiếp; máy khác dùng execSu. Đường "non-su" chạy `sh -c`.
 * Kết quả được AdbEnable kiểm lại qua cổng 127.0.0.1:5555.
 */
object AdbNet {
    private const val TAG = "AdbNet"
    private const val SETTLE_MS = 2500L

    /**
     * Sets both the persistent and the runtime port property, then restarts adbd so the new port
     * takes effect.
     */
    private const val CMD_ON =
        "setprop persist.adb.tcp.port 5555; setprop service.adb.tcp.port 5555; stop adbd; start adbd"
    private const val CMD_OFF =
        "setprop persist.adb.tcp.port -1; setprop service.adb.tcp.port -1; stop adbd"

    private val log get() = LoggerFactory.getLogger(SMCLog.formatTag(TAG))

    /** Cổng 5555 trên localhost có đang mở không. */
    fun portOpen(): Boolean = runCatching {
        // Any connect failure, including the 1500 ms timeout, counts as closed.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 5555), 1500) }; true
    }.getOrDefault(false)

    /** @return kết quả AdbEnable kiểm qua cổng 5555. */
    fun setEnabled(enable: Boolean): Boolean {
        val cmd = if (enable) CMD_ON else CMD_OFF
        return AdbEnable.run(enable, { portOpen() }) { via ->
            runCatching {
                if (via == "non-su") SystemCommand.exec(listOf("sh", "-c", cmd))
                else if (App.appType != "A40" && App.appType != "A40W") SystemCommand.execSu(cmd)
                else SystemCommand.exec(listOf("su", "-c", cmd))
            }.onFailure { log.error("đường $via lỗi: ${it.message}") }
            // Sleeps even when the command failed, giving adbd time to restart before AdbEnable
            // probes the port; an interrupt just cuts the wait short.
            try { Thread.sleep(SETTLE_MS) } catch (_: InterruptedException) {}
        }.also { ok ->
            if (ok) log.error("adb-net ${if (enable) "BẬT" else "TẮT"} OK (đã kiểm cổng 5555)")
            else    log.error("adb-net ${if (enable) "BẬT" else "TẮT"} THẤT BẠI — cổng 5555 vẫn ${if (enable) "đóng" else "mở"}")
        }
    }
}
