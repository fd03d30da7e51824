// Stand-in for the vendor's video SDK view (com.whiteskycn.media), which is not served. A plain
// SurfaceView that takes the SDK's calls: it keeps the GL settings and the renderer it is given,
// and draws nothing itself.
package com.whiteskycn.media

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class GLSurfaceViewEx @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs) {
    var clientVersion = 0
        private set
    var renderer: GLVideoRendererEx? = null
        private set
    var shared: GLSurfaceViewEx? = null
        private set

    fun setEGLContextClientVersion(version: Int) {
        clientVersion = version
    }

    @Suppress("UNUSED_PARAMETER")
    fun setEGLConfigChooser(red: Int, green: Int, blue: Int, alpha: Int, depth: Int, stencil: Int) {}

    fun setRenderer(renderer: GLVideoRendererEx?) {
        this.renderer = renderer
    }

    /** Draws in the GL context of [other]. */
    fun setShareGLSurfaceViewEx(other: GLSurfaceViewEx?) {
        shared = other
    }
}
