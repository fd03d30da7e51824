package vn.garrifen.core.error

/** The last error the core met, for the diagnostics. */
object ErrorReporter {
    class Error(val code: Int, val domain: String, val tier: Int, val msg: String, val tsSec: Long)

    @Volatile private var last: Error? = null

    fun report(code: Int, domain: String, tier: Int, msg: String) {
        last = Error(code, domain, tier, msg, System.currentTimeMillis() / 1000)
    }

    fun getLast(): Error? = last
}
