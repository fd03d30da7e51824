package vn.garrifen.core_service

import java.util.concurrent.atomic.AtomicLong

/** Counts of the online thumbnail cache. */
object OnlineThumbCache {
    private val hits = AtomicLong()
    private val misses = AtomicLong()
    private val evictions = AtomicLong()

    fun record(hit: Boolean) {
        (if (hit) hits else misses).incrementAndGet()
    }

    fun stats(): Triple<Long, Long, Long> = Triple(hits.get(), misses.get(), evictions.get())
}

/** The USS service as the core holds it. */
object UssManager {
    fun isBound(): Boolean = App.ussService != null

    fun getUssVersionCode(): Int = App.ussService?.versionCode ?: 0

    fun getUssVersionName(): String = App.ussService?.versionName.orEmpty()
}
