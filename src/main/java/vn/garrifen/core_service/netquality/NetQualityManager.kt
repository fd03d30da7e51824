package vn.garrifen.core_service.netquality

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Watches the connection with [NetQualityProber] and [StreamQualityWatcher]: a verdict ("good",
 * "weak", "bad") from each probe window, and a tail of JSON lines (samples and incidents) for
 * the diagnostics.
 */
object NetQualityManager {
    private const val TAIL_MAX = 500
    private val tail = ArrayDeque<String>()
    @Volatile private var verdict = "good"
    private var job: Job? = null

    val streamWatcher = StreamQualityWatcher { sample, isStream ->
        add(JSONObject().put("kind", if (isStream) "stream" else "download").put("ts", sample.ts).put("source", sample.source.name)
            .put("kbps", sample.throughputKbps).put("rebuffer_ms", sample.rebufferMs).put("ttff_ms", sample.ttffMs))
    }

    /** Loss of half the probes is bad; any loss, or a slow or shaky link, is weak. */
    fun verdictOf(w: ProbeWindow): String = when {
        w.samples == 0 -> "good"
        w.lossPct >= 50f -> "bad"
        w.lossPct > 0f || w.latencyAvg > 300 || w.jitter > 100 -> "weak"
        else -> "good"
    }

    private fun causeOf(w: ProbeWindow): String = when {
        w.lossPct > 0f -> "loss"
        w.latencyAvg > 300 -> "latency"
        else -> "jitter"
    }

    /** Takes in one probe window; a changed verdict goes to [onChange], and a worse one is an incident. */
    fun record(w: ProbeWindow, now: Long, onChange: (String) -> Unit) {
        val next = verdictOf(w)
        if (next == verdict) return
        verdict = next
        if (next != "good") add(JSONObject().put("kind", "incident").put("ts", now).put("cause", causeOf(w)).put("verdict", next))
        onChange(next)
    }

    /** Probes the hosts every [intervalMs] until stopped. */
    fun start(scope: CoroutineScope, prober: NetQualityProber, intervalMs: Long, onChange: (String) -> Unit) {
        job?.cancel()
        job = scope.launch {
            var i = 0
            while (isActive) {
                prober.probeOnce(i++, System.currentTimeMillis())
                record(prober.window(), System.currentTimeMillis(), onChange)
                delay(intervalMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    fun currentVerdict(): String = verdict

    fun pullTail(maxLines: Int): Iterable<String> = synchronized(tail) { tail.toList().takeLast(maxLines) }

    private fun add(line: JSONObject) = synchronized(tail) {
        tail.addLast(line.toString())
        while (tail.size > TAIL_MAX) tail.removeFirst()
    }
}
