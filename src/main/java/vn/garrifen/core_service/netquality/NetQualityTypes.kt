package vn.garrifen.core_service.netquality

import java.util.concurrent.ConcurrentHashMap

data class ProbeSample(val ts: Long, val host: String, val rttMs: Int?, val ok: Boolean)

data class ProbeWindow(val latencyAvg: Int, val lossPct: Float, val jitter: Int, val samples: Int)

data class StreamSample(
    val ts: Long,
    val source: NetSource,
    val throughputKbps: Int? = null,
    val rebufferMs: Int? = null,
    val ttffMs: Int? = null,
)

/** The vendor's servers a measured transfer can go to; the core registers their host names. */
enum class NetSource {
    CMS, HUB;

    val hosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    companion object {
        fun fromUrlHost(host: String?): NetSource? =
            host?.lowercase()?.let { h -> entries.firstOrNull { h in it.hosts } }
    }
}
