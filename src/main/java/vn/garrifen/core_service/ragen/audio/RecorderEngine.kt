package vn.garrifen.core_service.ragen.audio

import java.io.File

/**
 * Abstraction trên recording engine.
 */
interface RecorderEngine {
    /** Bắt đầu thu vào [targetFile]; trả về true nếu thành công. */
    fun start(recordingId: String, targetFile: File, songId: String?, songName: String?, singerName: String?, ): Boolean    // File path lấy từ stop()

    fun stop(): RecordingFile?
    fun setGain(g: Float)
    fun setBitrate(bps: Int)
    fun setAutoGainEnabled(on: Boolean)
    fun setAutoGainTargetDbfs(db: Int)
    fun setAutoGainStartGainDb(db: Float) {}
    fun setEq(enabled: Boolean, bandsDb: FloatArray)
    fun pause() {}
    fun resume() {}
    fun startMonitoring()
    fun stopMonitoring()
}
