package vn.garrifen.ktv.fragment.license

import vn.garrifen.core.ICoreServiceApiCallback

/** The answer to "report an error": the licence screen stops loading and says how it went. */
class ReportErrorCallback(private val fragment: LicenseFragment) : ICoreServiceApiCallback.Stub() {
    override fun onSuccess(response: String?) {
        fragment.setLoading(false)
        fragment.toast("Đã gửi báo lỗi")
    }

    override fun onError(code: Int, message: String?, data: String?) {
        fragment.setLoading(false)
        fragment.toast(message?.takeIf { it.isNotEmpty() } ?: "Gửi báo lỗi thất bại ($code)")
    }
}
