package vn.garrifen.core_service.cms.hdd

/**
 * Pure HDD-health classifier. Turns a probe snapshot + previous state into an
 * [HddState] with hysteresis.
 */
object HddClassifier {

    /** free < max(200 MB, 0.5% total) ⇒ full. */
    const val FULL_MIN_BYTES = 200L * 1024 * 1024
    const val FULL_PCT = 0.005

    /** Errors within 10 min that mean the drive is unusable. */
    const val ERRORS_FOR_ERROR = 3

    /**
     * The 0.5% share wins once total exceeds about 40 GB. Example: 20 GB gives about 102 MB, so
     * the 200 MB floor applies; 1 TB gives about 5 GB.
     */
    fun fullThreshold(total: Long): Long = maxOf(FULL_MIN_BYTES, (total * FULL_PCT).toLong())

    fun classify(p: HddProbe, prev: HddState?): HddState {
        // An empty root returns NONE before any other field is read.
        if (p.root.isEmpty()) return HddState.NONE

        // error: unmountable / unreadable / mass I/O errors.
        val fsDead = p.statOutcome != "ok" ||
            p.songsDirReadable == false ||
            p.recentErrors10m >= ERRORS_FOR_ERROR
        // ERROR is checked before READONLY and FULL, so a dead drive is never reported as full.
        if (fsDead) return HddState.ERROR

        // read-only filesystem — signaled by EITHER the mount options OR the filesystem probe.
        if (p.mount?.readOnly == true || p.fsReadOnly == true) return HddState.READONLY

        // full with hysteresis: stay full until ≥ 1.5× threshold.
        val total = p.totalBytes
        val free = p.freeBytes
        // A missing or zero total skips the full check and yields OK.
        if (total != null && free != null && total > 0) {
            val t = fullThreshold(total)
            // Example: t = 200 MB gives clearAt = 300 MB. A drive already FULL stays FULL until
            // free space reaches 300 MB.
            val clearAt = t + t / 2
            val isFull = if (prev == HddState.FULL) free < clearAt else free < t
            if (isFull) return HddState.FULL
        }
        return HddState.OK
    }
}
