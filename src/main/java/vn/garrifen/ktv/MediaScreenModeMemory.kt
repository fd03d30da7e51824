package vn.garrifen.ktv

/** Remembers the media service's screen mode ("single" or "dual") across restarts. */
class MediaScreenModeMemory(private var last: String = "dual") {
    /** [requested], or the last mode when null; the answer becomes the last mode. */
    @Synchronized
    fun resolve(requested: String?): String {
        if (!requested.isNullOrEmpty()) last = requested
        return last
    }
}
