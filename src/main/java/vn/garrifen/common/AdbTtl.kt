package vn.garrifen.common

/**
 * TTL của ADB-net theo deadline tuyệt đối (wall-clock).
 *
 * Pure — không phụ thuộc API Android.
 */
object AdbTtl {
    /** TTL cứng 2 giờ. */
    const val TTL_MS: Long = 2 * 60 * 60 * 1000L

    /** Không có deadline: không tự đóng. */
    const val NO_DEADLINE: Long = 0

    fun deadlineFor(nowMs: Long): Long = nowMs + TTL_MS

    /** Hết giờ? Deadline xa hơn TTL tính từ hiện tại (đồng hồ bị dời) cũng coi như đã hết giờ. */
    fun expired(deadlineMs: Long, nowMs: Long): Boolean =
        when {
            deadlineMs == NO_DEADLINE -> false
            // A deadline more than TTL ahead means the clock went back; with now 1000, deadline
            // 1000 + TTL + 1 is expired.
            deadlineMs - nowMs > TTL_MS -> true     // vá clock-reset
            else -> deadlineMs <= nowMs
        }

    /** Ms còn lại tới hết giờ; không âm. */
    fun remainingMs(deadlineMs: Long, nowMs: Long): Long = (deadlineMs - nowMs).coerceAtLeast(0)

    /**
     * Delay tới lúc đóng. null = không có deadline; 0 = đã hết giờ; còn lại = số ms còn lại.
     */
    fun scheduleDelayMs(deadlineMs: Long, nowMs: Long): Long? = when {
        deadlineMs == NO_DEADLINE -> null
        // Returns 0 even if the difference is positive, so a clock reset closes at once.
        expired(deadlineMs, nowMs) -> 0
        else -> remainingMs(deadlineMs, nowMs)
    }
}
