package vn.garrifen.ktv

/** What the loading sequence shows on the loading screen. */
interface LoadingCallback {
    fun showMessage(msg: String)
    fun showDescription(msg: String)
    fun showConfirm(msg: String, listener: OnButtonClickListener, confirmButtonText: String?, cancelButtonText: String?)
    fun showRetry(msg: String, listener: OnButtonClickListener, retryButtonText: String?)
    fun onCoreServiceReady()
}

/** [buttonIndex] 0 confirm or retry, 1 cancel. */
fun interface OnButtonClickListener {
    fun onClick(buttonIndex: Int)
}

fun interface OnChangeAppConfigCallback {
    /** The core's answer, or null when the change did not reach it. */
    fun onResult(result: String?)
}
