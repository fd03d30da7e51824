package vn.garrifen.common

import android.webkit.WebView

object WebViewHelper {
    /** Makes WebView usable in the player's process: each process keeps its own data dir suffix. */
    fun hookWebView() {
        runCatching { WebView.setDataDirectorySuffix("player") }
    }
}
