/*
 * Animates a burst of confetti for the overlay. celebrate seeds 150 colored squares across the
 * width, starting up to a third of the viewport height above its top edge. Each frame,
 * updateAndDraw applies gravity, moves the pieces, drops those past the bottom and draws the rest
 * as one GeometryRenderer batch. Sizes, speeds and gravity scale with dp1. The burst ends once
 * every piece has fallen, or four seconds after celebrate, when the list is cleared.
 */
package vn.garrifen.tvoverlay

import kotlin.random.Random
import vn.garrifen.tvoverlay.geom.GeometryRenderer

/** Confetti falling over the screen for four seconds after a celebration. */
class ConfettiSystem {
    private class Piece(var x: Float, var y: Float, val vx: Float, var vy: Float, val size: Float, val r: Float, val g: Float, val b: Float)

    private val pieces = ArrayList<Piece>()
    private var startNanos = 0L
    private var lastNanos = 0L
    private var gravity = 0f
    private var bottom = 0f

    val isActive: Boolean get() = pieces.isNotEmpty()

    fun celebrate(frameTimeNanos: Long, viewportW: Int, viewportH: Int, dp1: Float) {
        pieces.clear()
        startNanos = frameTimeNanos
        lastNanos = frameTimeNanos
        gravity = 400f * dp1
        bottom = viewportH.toFloat()
        repeat(150) {
            pieces += Piece(
                Random.nextFloat() * viewportW, -Random.nextFloat() * viewportH / 3f,
                (Random.nextFloat() - 0.5f) * 120f * dp1, Random.nextFloat() * 150f * dp1, (4f + Random.nextFloat() * 6f) * dp1,
                Random.nextFloat(), Random.nextFloat(), Random.nextFloat(),
            )
        }
    }

    fun updateAndDraw(geometry: GeometryRenderer, projection: FloatArray, frameTimeNanos: Long) {
        // The step is capped at 0.1 s so a stalled frame cannot make pieces jump, and a clock
        // going backwards gives 0.
        val dt = ((frameTimeNanos - lastNanos) / 1e9f).coerceIn(0f, 0.1f)
        lastNanos = frameTimeNanos
        // After four seconds every piece is cleared and nothing more is drawn.
        if (frameTimeNanos - startNanos > 4_000_000_000L) return reset()
        geometry.beginBatch(projection)
        // Pieces past the bottom edge are dropped before moving, so isActive turns false once all
        // have fallen.
        pieces.removeAll { it.y > bottom }
        for (p in pieces) {
            p.vy += gravity * dt
            p.x += p.vx * dt
            p.y += p.vy * dt
            geometry.addRect(p.x, p.y, p.size, p.size, p.r, p.g, p.b, 1f)
        }
        geometry.endBatch()
    }

    fun reset() = pieces.clear()
}
