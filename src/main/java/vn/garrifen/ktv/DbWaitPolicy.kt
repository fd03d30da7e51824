package vn.garrifen.ktv

/** How long loading waits for a DB download: while it runs and has made progress in the last 180 s. */
object DbWaitPolicy {
    const val STALL_LIMIT_MS = 180_000L

    fun keepWaiting(isDownloading: Boolean, nowElapsedMs: Long, lastProgressMs: Long): Boolean =
        isDownloading && nowElapsedMs - lastProgressMs < STALL_LIMIT_MS
}
