/*
 * Implements RecorderEngine by passing each call straight to the wrapped AacRecorder.
 */
package vn.garrifen.core_service.ragen.audio

import java.io.File

/**
 * Adapter bọc [AacRecorder] thành [RecorderEngine] interface.
 */
class RecorderEngineAdapter(private val recorder: AacRecorder) : RecorderEngine {
    override fun setBitrate(bps: Int) = recorder.setBitrate(bps)
    override fun setAutoGainEnabled(on: Boolean) = recorder.setAutoGainEnabled(on)
    override fun setAutoGainTargetDbfs(db: Int) = recorder.setAutoGainTargetDbfs(db)
    override fun setGain(g: Float) = recorder.setGain(g)

    override fun setAutoGainStartGainDb(db: Float) = recorder.setAutoGainStartGainDb(db)
    override fun setEq(enabled: Boolean, bandsDb: FloatArray) = recorder.setEq(enabled, bandsDb)
    /**
     * Only the target file's absolute path and songId reach the recorder. The recordingId,
     * songName and singerName arguments are ignored, so the caller chooses the file name.
     */
    override fun start(recordingId: String, targetFile: File, songId: String?, songName: String?, singerName: String?): Boolean {
        return recorder.start(targetFile.absolutePath, songId)
    }
    override fun stop(): RecordingFile? = recorder.stop()
    override fun pause() = recorder.pause()
    override fun resume() = recorder.resume()
    override fun startMonitoring() = recorder.startMonitoring()
    override fun stopMonitoring() = recorder.stopMonitoring()
}
