package vn.garrifen.core_service.netquality

/**
 * CMS/Stream quality accumulator.
 *
 * Exposes event writers — [onBytes] / [onDownload] (download speed), [onRebuffer], [onTtff] —
 * so stream and play paths can feed measurements. This class only classifies the target
 * and turns raw measurements into [StreamSample]s.
 */
class StreamQualityWatcher(
    private val now: () -> Long = { System.currentTimeMillis() },
    private val onSample: (StreamSample, isStream: Boolean) -> Unit,
) {
    // Bytes × 8 / ms equals kilobits per second. Example: 1,000,000 bytes in 2000 ms gives 4000
    // kbps. Non-positive bytes or time give null, so no sample is sent.
    private fun kbps(bytes: Long, elapsedMs: Long): Int? =
        if (elapsedMs <= 0 || bytes <= 0) null
        else ((bytes.toDouble() * 8.0) / elapsedMs).toInt()

    /** Feed bytes read from [urlHost]; emits a throughput sample (discarded if not CMS/hub). */
    fun onBytes(urlHost: String?, bytes: Long, elapsedMs: Long) {
        // A host that fromUrlHost cannot map to a source is dropped silently.
        val src = NetSource.fromUrlHost(urlHost) ?: return
        kbps(bytes, elapsedMs)?.let { onSample(StreamSample(ts = now(), source = src, throughputKbps = it), true) }
    }

    /** Feed a rebuffer (stall → resume) on the player for [urlHost]. */
    fun onRebuffer(urlHost: String?, durationMs: Long) {
        val src = NetSource.fromUrlHost(urlHost) ?: return
        onSample(StreamSample(ts = now(), source = src, rebufferMs = durationMs.toInt()), true)
    }

    /** Feed a time-to-first-frame on the player for [urlHost]. */
    fun onTtff(urlHost: String?, ttffMs: Long) {
        val src = NetSource.fromUrlHost(urlHost) ?: return
        onSample(StreamSample(ts = now(), source = src, ttffMs = ttffMs.toInt()), true)
    }

    /**
     * Non-stream download feeder: an explicit source instead of URL-host
     * classification. Records the sample with isStream = false.
     */
    fun onDownload(source: NetSource, bytes: Long, elapsedMs: Long) {
        // The source is taken as given without host lookup, and the sample is flagged as
        // non-stream.
        kbps(bytes, elapsedMs)?.let { onSample(StreamSample(ts = now(), source = source, throughputKbps = it), false) }
    }
}
