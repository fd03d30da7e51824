package vn.garrifen.core_service.netquality

/**
 * Active-connectivity prober.
 *
 * Measures connect-latency / loss / jitter to the configured "real internet" endpoints
 * (by default 8.8.8.8, 1.1.1.1) on TCP:53.
 *
 * Connection only — never writes a byte. The TCP connect is injected via [connector].
 */
class NetQualityProber(
    val hosts: List<String> = listOf("8.8.8.8", "1.1.1.1"),
    val timeoutMs: Int = 5_000,
    // Real TCP connect; returns RTT ms on success, null on failure/timeout.
    val connector: (host: String, port: Int) -> Int? = { host, port ->
        val start = android.os.SystemClock.elapsedRealtime()
        try {
            // use closes the socket right after connect, so no byte is ever written.
            java.net.Socket().use { sock -> sock.connect(java.net.InetSocketAddress(host, port), timeoutMs) }
            (android.os.SystemClock.elapsedRealtime() - start).toInt()
        } catch (_: Exception) {
            // Any exception, including a timeout, is reported as null, meaning failure.
            null
        }
    },
    private val port: Int = 53,
    // When true, a failed probe is retried once against the next configured host before
    // being recorded. Off by default.
    private val confirmOnFail: Boolean = false,
) {
    private val samples = ArrayDeque<ProbeSample>()

    /**
     * Samples older than [maxAgeMs] are dropped on each probe; [clear] drops all of them.
     */
    @Volatile
    var maxAgeMs: Long = Long.MAX_VALUE

    /**
     * Runs one probe round (one connect, plus a retry when [confirmOnFail]) and records it.
     * [nowIdx] is a counter used only to alternate which host is tried first.
     */
    fun probeOnce(nowIdx: Int, now: Long): ProbeSample {
        // hosts must be non-empty and nowIdx non-negative, or indexing throws.
        var host = hosts[nowIdx % hosts.size]
        // runCatching makes a throwing connector count as a failed probe.
        val rtt = runCatching { connector(host, port) }.getOrNull()
        val effectiveRtt = if (rtt == null && confirmOnFail) {
            // host is reassigned so the sample names the host last tried. With a single host, the
            // retry hits the same one.
            host = hosts[(nowIdx + 1) % hosts.size]
            runCatching { connector(host, port) }.getOrNull()
        } else {
            rtt
        }
        val sample = ProbeSample(ts = now, host = host, rttMs = effectiveRtt, ok = effectiveRtt != null)
        synchronized(samples) {
            samples.addLast(sample)
            // Keep at most the 6 most recent samples.
            while (samples.size > 6) samples.removeFirst()
            // maxAgeMs is volatile, so it is read once and both checks use one value.
            val maxAge = maxAgeMs
            // A sample exactly maxAgeMs old is dropped. The default effectively leaves only the
            // count cap.
            while (samples.isNotEmpty() && now - samples.first().ts >= maxAge) samples.removeFirst()
        }
        return sample
    }

    /** Drop all recorded samples (e.g. after a network-change event). */
    fun clear() = synchronized(samples) { samples.clear() }

    /** Current window summary: avg latency, loss%, jitter. */
    fun window(): ProbeWindow {
        // The samples are copied under the lock, then computed on outside it.
        val snapshot = synchronized(samples) { samples.toList() }
        if (snapshot.isEmpty()) return ProbeWindow(0, 0f, 0, 0)

        val successes = snapshot.mapNotNull { it.rttMs }
        // The average uses successful samples only, so failures affect loss and not latency.
        val latencyAvg = if (successes.isEmpty()) 0 else successes.average().toInt()

        // Example: 2 failures in 6 samples gives 33.3%.
        val lostPct = snapshot.count { !it.ok }.toFloat() / snapshot.size * 100f

        // Jitter = population stddev of successful latencies (needs ≥2 successes).
        val jitter = if (successes.size < 2) {
            0
        } else {
            val mean = successes.average()
            // Example: RTTs of 10 and 30 give mean 20, variance 100 and jitter 10.
            val variance = successes.fold(0.0) { acc, v -> acc + (v - mean) * (v - mean) } / successes.size
            kotlin.math.sqrt(variance).toInt()
        }

        return ProbeWindow(latencyAvg, lostPct, jitter, snapshot.size)
    }
}
