/*
 * GL ES 2.0 helpers for putting bitmaps on screen and leaving the host's GL state as it was found.
 * A bitmap becomes a GlTexture through upload. TextureCache does this once per key, while
 * BitmapTextureSlot does it again whenever its bitmap object changes. Texture2dProgram draws a
 * texture on the Drawable2d unit quad under an MVP matrix. GlStateGuard.save should come before
 * the overlay draws and restore after it. Every GL call here acts on the context that is current
 * on the calling thread.
 */
package vn.garrifen.tvoverlay.gl

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** A texture in the GL context, with the size of the bitmap it holds. */
class GlTexture(val id: Int, val widthPx: Float, val heightPx: Float) {
    /**
     * Width over height, falling back to 1 for a zero height: a 200×50 texture gives 4.
     */
    val aspect: Float get() = if (heightPx > 0f) widthPx / heightPx else 1f

    /**
     * Deletes the GL texture; the object still holds the id afterwards, so it must not be drawn
     * again.
     */
    fun release() = GLES20.glDeleteTextures(1, intArrayOf(id), 0)

    companion object {
        /** Uploads [bitmap] (premultiplied, as Android keeps it). */
        fun upload(bitmap: Bitmap): GlTexture {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
            // Linear filtering without mipmaps and clamp-to-edge wrapping keep the texture
            // complete in ES 2.0 even when its sides are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            // The size is read now, so a caller may recycle the bitmap right after this returns.
            return GlTexture(ids[0], bitmap.width.toFloat(), bitmap.height.toFloat())
        }
    }
}

/**
 * After the put, position is reset to 0 so GL reads the values from the start.
 */
internal fun floatBuffer(vararg values: Float): FloatBuffer =
    ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(values); position(0) }

/**
 * Compiles both shaders, attaches them and links, returning the program id from glCreateProgram;
 * compile and link status are not read here.
 */
internal fun compileProgram(vertex: String, fragment: String): Int {
    fun shader(type: Int, source: String) = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }
    return GLES20.glCreateProgram().also {
        GLES20.glAttachShader(it, shader(GLES20.GL_VERTEX_SHADER, vertex))
        GLES20.glAttachShader(it, shader(GLES20.GL_FRAGMENT_SHADER, fragment))
        GLES20.glLinkProgram(it)
    }
}

/** The unit quad (0..1 both ways) with its texture coordinates. */
class Drawable2d {
    /**
     * Corners (0,0), (1,0), (0,1), (1,1) form two triangles as a TRIANGLE_STRIP. The texture
     * coordinates are the same, so the bitmap's first row lands at y = 0.
     */
    val vertices: FloatBuffer = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    val texCoords: FloatBuffer = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    val vertexCount = 4
}

/** Draws a texture on the unit quad transformed by an MVP matrix, with premultiplied alpha. */
class Texture2dProgram {
    /**
     * Compiled in the constructor, so the instance must be created while a context is current; the
     * locations below are looked up once for it.
     */
    private val program = compileProgram(
        "uniform mat4 uMvp; attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;" +
            "void main() { gl_Position = uMvp * aPos; vTex = aTex; }",
        "precision mediump float; uniform sampler2D uTex; uniform float uAlpha; varying vec2 vTex;" +
            "void main() { gl_FragColor = texture2D(uTex, vTex) * uAlpha; }",
    )
    private val uMvp = GLES20.glGetUniformLocation(program, "uMvp")
    private val uAlpha = GLES20.glGetUniformLocation(program, "uAlpha")
    private val aPos = GLES20.glGetAttribLocation(program, "aPos")
    private val aTex = GLES20.glGetAttribLocation(program, "aTex")

    fun draw(mvp: FloatArray, drawable: Drawable2d, textureId: Int, alpha: Float) {
        GLES20.glUseProgram(program)
        // uTex is never set, so it keeps the default value 0, which is texture unit 0 selected
        // here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0)
        GLES20.glUniform1f(uAlpha, alpha)
        GLES20.glEnableVertexAttribArray(aPos)
        // A stride of 0 means tightly packed pairs of floats.
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, drawable.vertices)
        GLES20.glEnableVertexAttribArray(aTex)
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 0, drawable.texCoords)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, drawable.vertexCount)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aTex)
    }

    fun release() = GLES20.glDeleteProgram(program)
}

/** Keeps the host's blend, buffer and program state across the overlay's drawing. */
class GlStateGuard {
    /**
     * Scratch array reused by every get call.
     */
    private val ints = IntArray(1)
    private var blend = false
    private var srcRgb = 0
    private var dstRgb = 0
    private var arrayBuffer = 0
    private var program = 0

    private fun get(name: Int): Int = ints.also { GLES20.glGetIntegerv(name, it, 0) }[0]

    /**
     * Records only blending on/off, the RGB blend factors, the array-buffer binding and the
     * current program. Texture bindings and attribute arrays are not recorded, so restore does not
     * put them back.
     */
    fun save() {
        blend = GLES20.glIsEnabled(GLES20.GL_BLEND)
        srcRgb = get(GLES20.GL_BLEND_SRC_RGB)
        dstRgb = get(GLES20.GL_BLEND_DST_RGB)
        arrayBuffer = get(GLES20.GL_ARRAY_BUFFER_BINDING)
        program = get(GLES20.GL_CURRENT_PROGRAM)
    }

    fun restore() {
        if (blend) GLES20.glEnable(GLES20.GL_BLEND) else GLES20.glDisable(GLES20.GL_BLEND)
        // glBlendFunc sets the alpha factors too, so the alpha factors end up equal to the saved
        // RGB ones.
        GLES20.glBlendFunc(srcRgb, dstRgb)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, arrayBuffer)
        GLES20.glUseProgram(program)
    }
}

/** Textures made once from bitmaps and kept by key until the GL context goes. */
class TextureCache(@Suppress("unused") private val program: Texture2dProgram) {
    private val textures = HashMap<String, GlTexture>()

    /**
     * The factory runs only for a key that is not cached yet; a cached key returns its old texture
     * even if the bitmap would now differ. The bitmap is recycled after upload, so the factory
     * must return one that nobody else keeps.
     */
    fun get(key: String, factory: () -> Bitmap): GlTexture =
        textures.getOrPut(key) { factory().let { b -> GlTexture.upload(b).also { b.recycle() } } }

    /**
     * After this, each key uploads again on its next get.
     */
    fun releaseAll() {
        textures.values.forEach { it.release() }
        textures.clear()
    }
}

/** One bitmap that may change from frame to frame, uploaded when it does. */
class BitmapTextureSlot {
    private var bitmap: Bitmap? = null
    private var dirty = false
    var texture: GlTexture? = null
        private set

    fun set(bitmap: Bitmap?) {
        // The test is by identity: the same bitmap object with new pixels is not uploaded again,
        // while set(null) does mark the slot dirty.
        if (bitmap === this.bitmap) return
        this.bitmap = bitmap
        dirty = true
    }

    @Suppress("UNUSED_PARAMETER")
    fun ensure(program: Texture2dProgram) {
        if (!dirty) return
        dirty = false
        texture?.release()
        texture = bitmap?.let { GlTexture.upload(it) }
    }

    /** The GL context is new: upload again at the next frame. */
    fun invalidate() {
        // Drops the old texture without glDeleteTextures, so no id is deleted in the new context;
        // the next ensure uploads again if there is a bitmap.
        texture = null
        dirty = bitmap != null
    }

    /**
     * Deletes the texture but keeps the bitmap, so a later ensure uploads it again.
     */
    fun release() {
        texture?.release()
        texture = null
        dirty = bitmap != null
    }
}
