/*
 * Draws flat-coloured rectangles in batches through one interface, either with a GL ES 2.0 shader
 * or through a native library. Each frame a caller runs beginBatch, any number of addRect calls,
 * then endBatch. onGlReady must come once a GL context is current, and onGlLost when that context
 * goes. GlGeometryRenderer collects vertices in a list and submits them in one draw call at
 * endBatch. RustGeometryRenderer passes every call to native code through a handle and is meant to
 * be used only when available is true.
 */
package vn.garrifen.tvoverlay.geom

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import vn.garrifen.tvoverlay.gl.compileProgram

/** Batches of plain coloured rectangles (premultiplied alpha). */
interface GeometryRenderer {
    fun onGlReady()
    fun onGlLost()
    fun beginBatch(projection: FloatArray)
    fun addRect(x: Float, y: Float, w: Float, h: Float, r: Float, g: Float, b: Float, a: Float)
    fun endBatch()
}

/** Rectangles as GL triangles, six vertices each (x, y, r, g, b, a). */
class GlGeometryRenderer : GeometryRenderer {
    /**
     * 0 means no program for this context: endBatch then draws nothing.
     */
    private var program = 0
    /**
     * Six floats per vertex and six vertices per rectangle, so each addRect adds 36 floats.
     */
    private val data = ArrayList<Float>()
    private var projection = FloatArray(16)

    override fun onGlReady() {
        // The program is compiled again for each new context, since ids do not carry over between
        // contexts.
        program = compileProgram(
            "uniform mat4 uMvp; attribute vec4 aPos; attribute vec4 aColor; varying vec4 vColor;" +
                "void main() { gl_Position = uMvp * aPos; vColor = aColor; }",
            "precision mediump float; varying vec4 vColor; void main() { gl_FragColor = vColor; }",
        )
    }

    override fun onGlLost() {
        program = 0
    }

    override fun beginBatch(projection: FloatArray) {
        // The array is kept by reference, not copied, so endBatch uses whatever it holds at that
        // time.
        this.projection = projection
        data.clear()
    }

    override fun addRect(x: Float, y: Float, w: Float, h: Float, r: Float, g: Float, b: Float, a: Float) {
        // Two triangles that share the diagonal from (x+w, y) to (x, y+h).
        for ((vx, vy) in listOf(x to y, x + w to y, x to y + h, x + w to y, x + w to y + h, x to y + h)) {
            // The colour is premultiplied here: r = 1 with a = 0.5 is stored as 0.5, matching the
            // blending used for the textures.
            data += listOf(vx, vy, r * a, g * a, b * a, a)
        }
    }

    override fun endBatch() {
        // On an early return the floats stay in the list until the next beginBatch clears them.
        if (program == 0 || data.isEmpty()) return
        // A direct buffer in native byte order, 4 bytes per float, as glVertexAttribPointer needs
        // for client-side arrays.
        val buffer = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        data.forEach { buffer.put(it) }
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, projection, 0)
        val aPos = GLES20.glGetAttribLocation(program, "aPos")
        val aColor = GLES20.glGetAttribLocation(program, "aColor")
        buffer.position(0)
        GLES20.glEnableVertexAttribArray(aPos)
        // A stride of 24 bytes (six floats) steps from vertex to vertex; the position is the first
        // two floats.
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 24, buffer)
        // The pointer call reads from the buffer's current position, so position 2 (8 bytes) makes
        // the colour start at the third float.
        buffer.position(2)
        GLES20.glEnableVertexAttribArray(aColor)
        GLES20.glVertexAttribPointer(aColor, 4, GLES20.GL_FLOAT, false, 24, buffer)
        // The vertex count is the float count over six: two rectangles give 72 floats, which is 12
        // vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, data.size / 6)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aColor)
        data.clear()
    }
}

/**
 * The same rectangles tessellated by the box's native geometry library (garrifen_geometry), a
 * binary this project does not build: [available] is false without it, and the overlay then uses
 * [GlGeometryRenderer].
 */
class RustGeometryRenderer : GeometryRenderer {
    /**
     * The native object's handle; 0 until onGlReady and again after onGlLost.
     */
    private var handle = 0L

    override fun onGlReady() { handle = nativeCreate() }
    override fun onGlLost() { nativeDestroy(handle); handle = 0L }
    override fun beginBatch(projection: FloatArray) = nativeBegin(handle, projection)
    override fun addRect(x: Float, y: Float, w: Float, h: Float, r: Float, g: Float, b: Float, a: Float) = nativeRect(handle, x, y, w, h, r, g, b, a)
    override fun endBatch() = nativeEnd(handle)

    private external fun nativeCreate(): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeBegin(handle: Long, projection: FloatArray)
    private external fun nativeRect(handle: Long, x: Float, y: Float, w: Float, h: Float, r: Float, g: Float, b: Float, a: Float)
    private external fun nativeEnd(handle: Long)

    companion object {
        // runCatching also catches the UnsatisfiedLinkError thrown when the library is absent. The
        // result is computed once, when the companion object is first used.
        val available: Boolean = runCatching { System.loadLibrary("garrifen_geometry") }.isSuccess
    }
}
