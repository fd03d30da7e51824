package vn.garrifen.common

/**
 * Phân loại kết quả của một phiên cài đặt PackageInstaller theo mã status,
 * kèm lý do dạng mã đọc được và thông báo của hệ thống.
 */
object InstallStatus {
    /**
     * These codes have the same values as the PackageInstaller STATUS_ constants, so raw session
     * status ints map directly.
     */
    const val SUCCESS = 0
    const val FAILURE = 1
    const val FAILURE_BLOCKED = 2
    const val FAILURE_ABORTED = 3
    const val FAILURE_INVALID = 4
    const val FAILURE_CONFLICT = 5
    const val FAILURE_STORAGE = 6
    const val FAILURE_INCOMPATIBLE = 7
    /** Mã của Android: cần người dùng xác nhận bằng tay. */
    const val PENDING_USER_ACTION = -1

    data class Result(val ok: Boolean, val reason: String, val detail: String)

    fun of(status: Int, systemMessage: String?): Result {
        /**
         * A null system message never reaches Result.
         */
        val msg = systemMessage ?: ""
        return when (status) {
            SUCCESS -> Result(true, "ok", msg)
            FAILURE -> Result(false, "that_bai", msg)
            FAILURE_BLOCKED -> Result(false, "bi_chan", msg)
            FAILURE_ABORTED -> Result(false, "bi_huy", msg)
            FAILURE_INVALID -> Result(false, "apk_hong", msg)
            FAILURE_CONFLICT -> Result(false, "xung_dot", msg)
            FAILURE_STORAGE -> Result(false, "het_dung_luong", msg)
            FAILURE_INCOMPATIBLE -> Result(false, "khong_tuong_thich", msg)
            // Counted as not ok, although the session is only waiting for the user.
            PENDING_USER_ACTION -> Result(false, "can_xac_nhan_tay", msg)
            else -> Result(false, "ma_la_$status", msg)
        }
    }
}
