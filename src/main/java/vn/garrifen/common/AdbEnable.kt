package vn.garrifen.common

object AdbEnable {
    /**
     * Non-root attempt first; if port state does not match [enable], escalate with `su`.
     */
    fun run(
        enable: Boolean,
        portOpen: () -> Boolean,
        attempt: (String) -> Unit,
    ): Boolean {
        attempt("non-su")
        if (portOpen() == enable) return true
        attempt("su")
        return portOpen() == enable
    }
}
