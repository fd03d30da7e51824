/*
 * Handles manual-mode recording through one shared, lazily created AacRecorder. startManual sets
 * up input routing and builds a file in the "manual" subfolder of the recordings directory, named
 * from the device id, the current time, the song id and a slug. It then starts the recorder.
 * stopManual stops the recorder and logs the result. Both methods are synchronized and check the
 * volatile recording flag, so a second start or an extra stop is only logged.
 */
package vn.garrifen.core_service.ragen.audio

import android.content.Context
import java.io.File
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.core_service.App

/**
 * RagenR lite adapter. Ở đây chỉ cần:
 *   - tên file = <deviceId>_<ts>_<songId>[_<slug>]
 *   - manual mode → './manual/'
 *   - start AacRecorder khi cần thu
 *   - stop khi kết thúc
 */
object RecorderControllerLite {

    private const val TAG = "RagenRec"

    private val recorder: AacRecorder by lazy {
        AacRecorder(48000)
    }

    @Volatile private var recording = false

    /**
     * Example: ("dev1", 1000, null) gives "dev1_1000_unknown".
     */
    fun recordingId(deviceId: String, epochMs: Long, songId: String?): String =
        "${deviceId}_${epochMs}_${songId ?: "unknown"}"

    @Synchronized
    fun startManual(ctx: Context, songId: String?) {
        if (recording) {
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("startManual bỏ qua — đang thu âm")
            return
        }
        try {
            // Routing is set up before the recorder starts. An exception from here on leaves
            // recording false.
            RtkBoot.ensureAuxInRouting()
            val dir = File(StoragePaths.recordingsDir(ctx), "manual").also { it.mkdirs() }
            val rid = recordingId(App.deviceUniqueId, System.currentTimeMillis(), songId)
            val slug = SongNameSlug.slugify(songId)
            val filename = if (slug.isNotEmpty()) "${rid}_$slug" + "" else rid + ""
            val out = File(dir, "$filename")
            if (recorder.start(out.absolutePath, songId = songId)) {
                // The flag is set only after a successful start, so after a failed start
                // stopManual does nothing.
                recording = true
                LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("startManual → ${out.absolutePath}")
            } else {
                LoggerFactory.getLogger(SMCLog.formatTag(TAG)).error("AacRecorder.start thất bại — đích: ${out.absolutePath}")
            }
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).error("startManual lỗi: ${e.message}", e)
        }
    }

    @Synchronized
    fun stopManual() {
        if (!recording) {
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("stopManual bỏ qua — không thu")
            return
        }
        // The flag is cleared before stop(), so even if stop throws, the next startManual can run.
        recording = false
        try {
            val rec = recorder.stop()
            LoggerFactory.getLogger(SMCLog.formatTag(TAG))
                .debug("stopManual → ${rec?.path} (${rec?.durationMs}" + "" + "${rec != null})")
        } catch (e: Exception) {
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).error("stopManual lỗi: ${e.message}", e)
        }
    }
}
