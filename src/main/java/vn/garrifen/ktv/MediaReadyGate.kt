package vn.garrifen.ktv

/**
 * Lets one media-ready signal through per cycle, whether it comes from the core's callback or
 * from the poll. A failed apply or a reset opens the gate again.
 */
class MediaReadyGate {
    private var applied = false

    /** True when this signal is to be applied; the core binder must be there. */
    @Synchronized
    fun tryApply(coreReady: Boolean): Boolean {
        if (applied || !coreReady) return false
        applied = true
        return true
    }

    @Synchronized
    fun applyFailed() {
        applied = false
    }

    @Synchronized
    fun reset() {
        applied = false
    }

    @Synchronized
    fun onMediaDropped() {
        applied = false
    }

    companion object {
        /** A core-ready signal counts only once the core binder is set. */
        fun acceptCoreReady(coreBinderPresent: Boolean): Boolean = coreBinderPresent
    }
}
