package vn.garrifen.core_service.cms.ussbundle

import org.json.JSONObject

/**
 * Pure-logic uptime accumulator. Advances a per-boot counter from elapsed-time deltas;
 * a reboot (bootId change) treats the whole elapsed window as new uptime instead.
 */
data class UptimeAcc(val accMs: Long, val bootId: String, val lastElapsedMs: Long) {

    fun advance(bootId: String, elapsedMs: Long): UptimeAcc = when {
        // bootId UNKNOWN ("?") both times: a forward step counts as uptime, a backward jump
        // is treated like a reboot.
        this.bootId == bootId && bootId == NO_BOOT_ID -> {
            // With an unknown boot id, a backward elapsed jump is taken as a reboot. Example: acc
            // 1000, last 5000, new 3000 gives acc 4000.
            val d = elapsedMs - lastElapsedMs
            if (d >= 0) UptimeAcc(accMs + d, bootId, elapsedMs)
            else UptimeAcc(accMs + elapsedMs.coerceAtLeast(0), bootId, elapsedMs)
        }
        this.bootId == bootId -> {
            val d = elapsedMs - lastElapsedMs
            // On the same boot, a negative delta is clamped to 0, so time going backwards adds
            // nothing.
            UptimeAcc(accMs + d.coerceAtLeast(0), bootId, elapsedMs)
        }
        else -> UptimeAcc(accMs + elapsedMs.coerceAtLeast(0), bootId, elapsedMs)
    }

    fun toJson(): String = JSONObject()
        .put("acc", accMs).put("boot", bootId).put("el", lastElapsedMs).toString()

    companion object {
        const val NO_BOOT_ID = "?"
        fun start(bootId: String, elapsedMs: Long) = UptimeAcc(0L, bootId, elapsedMs)
        // Returns null on null input, malformed JSON or a missing key.
        fun fromJson(s: String?): UptimeAcc? = runCatching {
            s ?: return null
            val o = JSONObject(s)
            UptimeAcc(o.getLong("acc"), o.getString("boot"), o.getLong("el"))
        }.getOrNull()
    }
}
