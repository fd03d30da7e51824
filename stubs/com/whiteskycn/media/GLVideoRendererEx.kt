// Stand-in for the vendor's video SDK renderer (com.whiteskycn.media), which is not served. It
// keeps the renderer it shares and tells its listener at once that the parent surface is ready.
package com.whiteskycn.media

class GLVideoRendererEx {
    private var parentReady: (() -> Unit)? = null
    var shared: GLVideoRendererEx? = null
        private set

    fun setParentSurfaceReadyListener(listener: () -> Unit) {
        parentReady = listener
    }

    fun setShareRenderer(parent: GLVideoRendererEx?) {
        shared = parent
        if (parent != null) parentReady?.invoke()
    }

    fun removeShareRenderer() {
        shared = null
    }
}
