/*
 * Draws a TV overlay with OpenGL ES 2.0. Each frame it drains queued commands from the controller
 * into a SceneModel, passes the scene's bitmaps to texture slots, and then paints every visible
 * layer in a fixed back-to-front order. Layers are textured quads (text textures are cached by
 * string key) or batched rectangles from the geometry renderer. The calls must come in this order:
 * onGlReady creates the program, quad and cache, then onViewport sets the projection, dimens and
 * styles. renderFrame returns early until both have run, and onGlLost tears the GL objects down
 * again. The projection, model and mvp matrices are shared scratch space reused by every draw.
 */
package vn.garrifen.tvoverlay

import android.graphics.Paint
import android.opengl.GLES20
import android.opengl.Matrix
import android.text.TextPaint
import android.text.TextUtils
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import vn.garrifen.tvoverlay.geom.GeometryRenderer
import vn.garrifen.tvoverlay.geom.GlGeometryRenderer
import vn.garrifen.tvoverlay.geom.RustGeometryRenderer
import vn.garrifen.tvoverlay.gl.BitmapTextureSlot
import vn.garrifen.tvoverlay.gl.Drawable2d
import vn.garrifen.tvoverlay.gl.GlStateGuard
import vn.garrifen.tvoverlay.gl.GlTexture
import vn.garrifen.tvoverlay.gl.Texture2dProgram
import vn.garrifen.tvoverlay.gl.TextureCache

/**
 * The Rust geometry renderer is used only when the flag is set and RustGeometryRenderer.available
 * is true; otherwise the GL renderer is used. The choice is made once, at construction.
 */
internal class DefaultOverlayRenderer(
    private val controller: DefaultOverlayController,
    private val host: OverlayHost,
    useRustGeometry: Boolean = false,
) : OverlayRenderer {

    /**
     * Written by applyCommands and updateTiming and read by the draw methods, all on the render
     * thread.
     */
    private val scene = SceneModel()

    /**
     * Created in onGlReady and set back to null in onGlLost; drawTexture and renderFrame do
     * nothing while these are null.
     */
    private var program: Texture2dProgram? = null
    private var drawable: Drawable2d? = null
    private var cache: TextureCache? = null
    private val guard = GlStateGuard()
    private val geometry: GeometryRenderer =
        if (useRustGeometry && RustGeometryRenderer.available) RustGeometryRenderer() else GlGeometryRenderer()

    /**
     * One slot per scene bitmap. They are invalidated when a new GL context is ready and released
     * when it is lost.
     */
    private val watermarkSlot = BitmapTextureSlot()
    private val sliderSlot = BitmapTextureSlot()
    private val qrSlot = BitmapTextureSlot()
    private val iconSlot = BitmapTextureSlot()
    private val wheelSlot = BitmapTextureSlot()
    private val lightingSlot = BitmapTextureSlot()
    private val resultFaceSlot = BitmapTextureSlot()
    private val confetti = ConfettiSystem()

    /**
     * Null until the first onViewport; renderFrame returns early until then.
     */
    private var styles: TextStyles? = null
    private var dimens: Dimens? = null
    private var glReady = false
    /**
     * Set by the Celebrate command and consumed in renderFrame, where the frame time and viewport
     * size that confetti needs are known.
     */
    private var pendingCelebrate = false
    private var viewportW = 0
    private var viewportH = 0

    /**
     * Cursor extrapolation state for the pitch view. It is cleared by SetPitchScoring and Reset so
     * an old song's time never carries over.
     */
    private var lastMarkerTimeMs = 0L
    private var lastMarkerNanos = 0L
    private var currentTimeMs = 0.0

    /**
     * Pixel-space projection set in onViewport. model and mvp are overwritten by every textured
     * draw.
     */
    private val projection = FloatArray(16)
    private val model = FloatArray(16)
    private val mvp = FloatArray(16)

    /**
     * Filled by pitchMarkers.snapshot; only the first sampleCount entries returned by it are valid
     * for the current frame.
     */
    private val markerTimes = LongArray(512)
    private val markerFreqs = FloatArray(512)

    /**
     * Slots are invalidated before glReady is set, so the next ensure rebuilds their textures in
     * this context.
     */
    override fun onGlReady(caps: GlCaps) {
        val p = Texture2dProgram()
        program = p
        drawable = Drawable2d()
        cache = TextureCache(p)
        geometry.onGlReady()
        watermarkSlot.invalidate()
        sliderSlot.invalidate()
        qrSlot.invalidate()
        iconSlot.invalidate()
        wheelSlot.invalidate()
        lightingSlot.invalidate()
        resultFaceSlot.invalidate()
        glReady = true
    }

    override fun onViewport(widthPx: Int, heightPx: Int) {
        viewportW = widthPx
        viewportH = heightPx
        // With bottom = height and top = 0, y grows downward, so coordinates are pixels from the
        // top-left corner.
        Matrix.orthoM(projection, 0, 0f, widthPx.toFloat(), heightPx.toFloat(), 0f, -1f, 1f)
        val d = Dimens(host.densityDpi, heightPx)
        dimens = d
        styles = TextStyles(d)
        // Text textures were drawn with the old styles' sizes: they are built again.
        cache?.releaseAll()
    }

    /**
     * Fixed order: apply commands, sync and ensure slots, advance the toast clock, start confetti,
     * then draw. Later draw calls paint over earlier ones, so the loading backdrop hides
     * everything drawn before it, while confetti, the score and the mini-game result stay on top.
     */
    override fun renderFrame(frameTimeNanos: Long) {
        if (!glReady) return
        val p = program ?: return
        val c = cache ?: return
        val d = dimens ?: return
        val st = styles ?: return

        // Commands are applied first so this frame already reflects every update queued before it.
        applyCommands()
        watermarkSlot.set(scene.watermark)
        sliderSlot.set(scene.slider)
        qrSlot.set(scene.wifi?.qr)
        iconSlot.set(scene.icon)
        wheelSlot.set(scene.wheel)
        lightingSlot.set(scene.lighting)
        resultFaceSlot.set(scene.resultFace)
        // ensure runs after set so a bitmap changed by this frame's commands gets its texture
        // before drawing.
        watermarkSlot.ensure(p)
        sliderSlot.ensure(p)
        qrSlot.ensure(p)
        iconSlot.ensure(p)
        wheelSlot.ensure(p)
        lightingSlot.ensure(p)
        resultFaceSlot.ensure(p)
        updateTiming(frameTimeNanos)
        if (pendingCelebrate) {
            confetti.celebrate(frameTimeNanos, viewportW, viewportH, d.dp(1f))
            pendingCelebrate = false
        }

        // Skip all GL work — bind + blend state included — when nothing is
        // visible: identical to "would not have drawn anything".
        if (!hasVisibleContent()) return

        // GL state is saved here and restored at the end so the host's own GL state survives this
        // overlay.
        guard.save()
        // Binding 0 makes later vertex attribute pointers refer to client memory, not to a buffer
        // the host left bound.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        // GL_ONE for the source factor means texture and rectangle colours are expected to be
        // premultiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        drawSlider()
        drawWatermark(d)
        drawMiniGame(d)
        drawSongInfo(c, st, d)
        drawAnnouncement(c, st, d, frameTimeNanos)
        drawRecording(c, st, d, frameTimeNanos)
        drawIcon(c, st, d)
        drawPitch(d, frameTimeNanos)
        drawWifi(c, st, d)
        drawPairCode(c, st, d)
        drawToast(c, st, d)
        drawLoading(c, st, d, frameTimeNanos)
        if (confetti.isActive) confetti.updateAndDraw(geometry, projection, frameTimeNanos)
        drawScore(c, st, d)
        drawMiniGameResult(c, st, d)

        guard.restore()
        GLES20.glUseProgram(0)
    }

    /**
     * glReady is cleared so renderFrame stays idle until onGlReady runs again; the cache is
     * dropped and a new one is created there.
     */
    override fun onGlLost() {
        cache?.releaseAll()
        cache = null
        geometry.onGlLost()
        watermarkSlot.release()
        sliderSlot.release()
        qrSlot.release()
        iconSlot.release()
        wheelSlot.release()
        lightingSlot.release()
        resultFaceSlot.release()
        program?.release()
        program = null
        drawable = null
        glReady = false
    }

    /**
     * Polls until the queue returns null, so every queued command is applied in arrival order.
     * Where two commands write the same field, the later one wins within a frame.
     */
    private fun applyCommands() {
        var cmd = controller.commands.poll()
        while (cmd != null) {
            when (cmd) {
                is OverlayCommand.SetWatermark -> scene.watermark = cmd.bitmap
                is OverlayCommand.SetLogoVisible -> scene.logoVisible = cmd.visible
                is OverlayCommand.SetSlider -> scene.slider = cmd.bitmap
                is OverlayCommand.SetSongInfo -> scene.songInfo = cmd.info
                is OverlayCommand.SetWifiInfo -> scene.wifi = cmd.info
                is OverlayCommand.ShowToast -> {
                    scene.toastText = cmd.text
                    scene.toastDurationMs = cmd.durationMs
                    // -1 means "not started"; updateTiming stamps the first frame time that sees
                    // this toast.
                    scene.toastStartNanos = -1L
                }
                is OverlayCommand.SetIcon -> {
                    scene.icon = cmd.icon
                    scene.iconText = cmd.text
                }
                is OverlayCommand.SetLoading -> {
                    scene.loadingVisible = cmd.visible
                    scene.loadingMessage = cmd.message
                }
                is OverlayCommand.ShowPairCode -> scene.pairCode = cmd.code
                is OverlayCommand.SetScore -> scene.score = cmd.score
                is OverlayCommand.SetAnnouncement -> scene.announcement = cmd.text
                is OverlayCommand.SetRecording -> scene.recording = cmd.active
                is OverlayCommand.SetPitchScoring -> {
                    scene.pitchData = cmd.data
                    // New pitch data starts from a clean timeline: old markers and the
                    // extrapolated cursor are discarded.
                    controller.pitchMarkers.clear()
                    lastMarkerTimeMs = 0L
                    lastMarkerNanos = 0L
                    currentTimeMs = 0.0
                }
                is OverlayCommand.SetPitchVisible -> scene.pitchVisible = cmd.visible
                is OverlayCommand.SetMiniGameVisible -> scene.miniGameVisible = cmd.visible
                is OverlayCommand.SetMiniGameWheel -> {
                    scene.wheel = cmd.wheel
                    scene.lighting = cmd.lighting
                }
                is OverlayCommand.SetWheelAngle -> scene.wheelAngle = cmd.deg
                is OverlayCommand.ShowMiniGameResult -> {
                    scene.resultText = cmd.text
                    scene.resultFace = cmd.face
                }
                OverlayCommand.Celebrate -> pendingCelebrate = true
                OverlayCommand.Reset -> {
                    // Clears the scene, the pitch markers, the confetti and the cursor timing
                    // together, leaving nothing to draw.
                    scene.reset(); controller.pitchMarkers.clear()
                    confetti.reset()
                    lastMarkerTimeMs = 0L; lastMarkerNanos = 0L; currentTimeMs = 0.0
                }
            }
            cmd = controller.commands.poll()
        }
    }

    /**
     * Elapsed time uses integer milliseconds and a strict comparison. For example, a 3000 ms toast
     * stamped at 1.000 s is still shown at 4.000999 s (elapsed 3000) and cleared at 4.001 s
     * (elapsed 3001).
     */
    private fun updateTiming(now: Long) {
        if (scene.toastText != null) {
            if (scene.toastStartNanos < 0) scene.toastStartNanos = now
            val elapsedMs = (now - scene.toastStartNanos) / 1_000_000
            if (elapsedMs > scene.toastDurationMs) {
                scene.toastText = null
                scene.toastStartNanos = -1L
            }
        }
    }

    /**
     * Must mirror the draw methods' own conditions. A layer missing here would not be drawn on
     * frames where it is the only visible content. The watermark counts only when the logo is
     * visible.
     */
    private fun hasVisibleContent(): Boolean =
        sliderSlot.texture != null ||
            (scene.logoVisible && watermarkSlot.texture != null) ||
            scene.songInfo != null ||
            scene.wifi != null ||
            scene.toastText != null ||
            scene.pairCode != null ||
            scene.icon != null ||
            scene.loadingVisible ||
            scene.score != null ||
            scene.announcement != null ||
            scene.recording ||
            scene.pitchVisible ||
            scene.miniGameVisible ||
            confetti.isActive ||
            scene.resultText != null ||
            scene.resultFace != null

    /**
     * Stretched over the whole viewport, so it is drawn first, as the bottom layer.
     */
    private fun drawSlider() {
        val tex = sliderSlot.texture ?: return
        drawTexture(tex, 0f, 0f, viewportW.toFloat(), viewportH.toFloat(), 1f)
    }

    /**
     * Fixed height of 40dp, with width from the texture's aspect. For example, aspect 2.5 gives
     * 100dp × 40dp, placed 20dp from the top-left corner.
     */
    private fun drawWatermark(d: Dimens) {
        if (!scene.logoVisible) return
        val tex = watermarkSlot.texture ?: return
        val h = d.dp(40f)
        val w = h * tex.aspect
        drawTexture(tex, d.dp(20f), d.dp(20f), w, h, 1f)
    }

    /**
     * Badge and song text are laid out as one horizontally centred row, each vertically centred
     * against the taller one. For example, badge 80 px + gap 10 px + song 300 px = 390 px; on a
     * 1920 px viewport the row starts at x = 765.
     */
    private fun drawSongInfo(c: TextureCache, st: TextStyles, d: Dimens) {
        val info = scene.songInfo ?: return
        // A null or blank singer leaves just the song name, with no separator.
        val line = if (info.singer.isNullOrBlank()) info.name else "${info.name} — ${info.singer}"
        val sourceLabel = TextStyles.sourceLabel(info.source)
        val badge = c.get("badge:${info.source.name}:$sourceLabel") { badgeTex(sourceLabel, st, info, d) }
        val song = c.get("song:$line") { songTex(line, st) }
        val gap = d.dp(10f)
        val maxH = maxOf(badge.heightPx, song.heightPx)
        val totalW = badge.widthPx + gap + song.widthPx
        var x = (viewportW - totalW) / 2f
        val y = d.dp(16f)
        drawTexture(badge, x, y + (maxH - badge.heightPx) / 2f, badge.widthPx, badge.heightPx, 1f)
        x += badge.widthPx + gap
        drawTexture(song, x, y + (maxH - song.heightPx) / 2f, song.widthPx, song.heightPx, 1f)
    }

    /**
     * A 56dp icon sits 20dp in from the top-right corner, with an optional label centred 4dp below
     * it.
     */
    private fun drawIcon(c: TextureCache, st: TextStyles, d: Dimens) {
        val tex = iconSlot.texture ?: return
        val size = d.dp(56f)
        val m = d.dp(20f)
        val x = viewportW - size - m
        drawTexture(tex, x, m, size, size, 1f)
        val text = scene.iconText
        if (!text.isNullOrBlank()) {
            val label = c.get("icontext:$text") { iconTex(text, st) }
            drawTexture(label, x + (size - label.widthPx) / 2f, m + size + d.dp(4f),
                label.widthPx, label.heightPx, 1f)
        }
    }

    /**
     * Rows are right-aligned: each icon is at the row's right edge with its ellipsized text to its
     * left. Rows stack downward and are positioned so the last row ends on the bottom anchor.
     */
    private fun drawWifi(c: TextureCache, st: TextStyles, d: Dimens) {
        val wifi = scene.wifi ?: return
        val lines = WifiLines.build(wifi)

        // Kept at least 1 px, so the icon bitmap is never built with zero size. The pixel size and
        // tint are part of the cache key, so icons are rebuilt when either changes.
        val iconPx = d.dp(18f).toInt().coerceAtLeast(1)
        val iconF = iconPx.toFloat()
        val iconGap = d.dp(6f)
        val maxTextWidth = d.dp(200f)
        val iconTint = st.wifi.color

        val rowList = lines.map { line ->
            val fitted = ellipsizeEnd(line.text, maxTextWidth, st)
            // The style id is in the key, so text rendered with older styles is not reused.
            val text = c.get("wifi:${st.wifi.id}:$fitted") { wifiTex(fitted, st) }
            val icon = c.get("wifiicon:${line.icon}:$iconPx:$iconTint") { wifiIcon(line, iconPx, iconTint) }
            text to icon
        }

        val margin = d.dp(24f)
        val lineGap = d.dp(12f)
        val totalH = rowList.sumOf { maxOf(it.first.heightPx, iconF).toInt() }.toFloat()
        val qrTex = qrSlot.texture

        // Anchor chain: QR-or-margin → row-right-or-margin → row-bottom.
        val (rowRight, bottomY) = if (qrTex != null) {
            // With a QR code, a 120dp square is drawn in the bottom-right margin; the rows then
            // end at its bottom edge, lineGap to its left.
            val qrSize = d.dp(120f)
            val qrX = viewportW - qrSize - margin
            val qrY = viewportH - qrSize - margin
            drawTexture(qrTex, qrX, qrY, qrSize, qrSize, 1f)
            (qrX - lineGap) to (qrY + qrSize)
        } else {
            (viewportW - margin) to (viewportH - margin)
        }

        // Starting totalH above the anchor makes the final row's bottom land on bottomY.
        var y = bottomY - totalH
        val iconX = rowRight - iconF
        for ((text, icon) in rowList) {
            val rowH = maxOf(text.heightPx, iconF)
            drawTexture(
                text,
                iconX - iconGap - text.widthPx,
                y + (rowH - text.heightPx) / 2f,
                text.widthPx,
                text.heightPx,
                1f,
            )
            drawTexture(
                icon,
                iconX,
                y + (rowH - iconF) / 2f,
                iconF,
                iconF,
                1f,
            )
            y += rowH
        }
    }

    /**
     * Measures with the same typeface and size as the wifi text style. Text that fits is returned
     * unchanged; otherwise TextUtils.ellipsize cuts the end to fit maxW.
     */
    private fun ellipsizeEnd(text: String, maxW: Float, st: TextStyles): String {
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = st.wifi.typeface
            textSize = st.wifi.textSizePx
        }
        if (p.measureText(text) <= maxW) return text
        return TextUtils.ellipsize(text, p, maxW, TextUtils.TruncateAt.END).toString()
    }

    /**
     * Placed by LayoutUtil.place with the CENTER anchor, zero offsets and the whole viewport as
     * the area.
     */
    private fun drawPairCode(c: TextureCache, st: TextStyles, d: Dimens) {
        val code = scene.pairCode ?: return
        val tex = c.get("pair:$code") { pairTex(code, st) }
        val (px, py) = LayoutUtil.place(
            Anchor.CENTER, tex.widthPx, tex.heightPx, 0f, 0f,
            viewportW.toFloat(), viewportH.toFloat(),
        )
        drawTexture(tex, px, py, tex.widthPx, tex.heightPx, 1f)
    }

    /**
     * Horizontally centred, with its bottom edge 60dp above the bottom of the viewport.
     */
    private fun drawToast(c: TextureCache, st: TextStyles, d: Dimens) {
        val text = scene.toastText ?: return
        val tex = c.get("toast:$text") { toastTex(text, st) }
        val x = (viewportW - tex.widthPx) / 2f
        val y = viewportH - tex.heightPx - d.dp(60f)
        drawTexture(tex, x, y, tex.widthPx, tex.heightPx, 1f)
    }

    private fun drawScore(c: TextureCache, st: TextStyles, d: Dimens) {
        val score = scene.score ?: return
        val tex = c.get("score:$score") { scoreTex(score, st) }
        val (px, py) = LayoutUtil.place(
            Anchor.CENTER, tex.widthPx, tex.heightPx, 0f, 0f,
            viewportW.toFloat(), viewportH.toFloat(),
        )
        drawTexture(tex, px, py, tex.widthPx, tex.heightPx, 1f)
    }

    /**
     * Scrolling ticker moving left at 90dp per second and repeating every texture width plus 80dp.
     * The offset stays within [0, loop), so the first copy starts right of the viewport and copies
     * are drawn stepping left until one lies fully past the left edge. For example, width 500 and
     * loop 580 at offset 100 give copies at W+480, W−100, W−680 and so on.
     */
    private fun drawAnnouncement(c: TextureCache, st: TextStyles, d: Dimens, now: Long) {
        val text = scene.announcement ?: return
        val tex = c.get("announce:$text") { announceTex(text, st) }
        val speed = d.dp(90f)
        val gap = d.dp(80f)
        val loop = tex.widthPx + gap
        val x = viewportW - ((now / 1e9 * speed) % loop).toFloat() + loop
        val y = d.dp(66f)
        var cx = x
        while (cx > -tex.widthPx) {
            drawTexture(tex, cx, y, tex.widthPx, tex.heightPx, 1f)
            cx -= loop
        }
    }

    private fun drawRecording(c: TextureCache, st: TextStyles, d: Dimens, now: Long) {
        if (!scene.recording) return
        // |sin| repeats twice per sine period, so at 1.2 Hz the indicator pulses 2.4 times a
        // second. Alpha runs from 0.35 up to 1.0.
        val pulse = abs(sin(now / 1e9 * Math.PI * 2 * 1.2))
        val alpha = (0.35f + 0.65f * pulse).toFloat()

        val x = d.dp(20f)
        val y = d.dp(66f)
        val dot = d.dp(14f)
        val txt = c.get("rectext") { recTex(st) }
        val h = maxOf(dot, txt.heightPx)
        drawTexture(c.get("solid:recdot") { dotTex() }, x, y + (h - dot) / 2f, dot, dot, alpha)
        drawTexture(txt, x + dot + d.dp(6f), y + (h - txt.heightPx) / 2f, txt.widthPx, txt.heightPx, alpha)
    }

    /**
     * A full-screen backdrop is drawn first, then the spinner, then the message 20dp below the
     * centre. A null message uses a fixed default string.
     */
    private fun drawLoading(c: TextureCache, st: TextStyles, d: Dimens, now: Long) {
        if (!scene.loadingVisible) return

        drawTexture(
            c.get("solid:loadingbg") { backdropTex() },
            0f, 0f, viewportW.toFloat(), viewportH.toFloat(), 1f,
        )
        drawSpinner(d, now)

        val msg = scene.loadingMessage ?: "Đang tải..."
        val tex = c.get("loading:$msg") { loadingTex(msg, st) }
        drawTexture(tex, (viewportW - tex.widthPx) / 2f, viewportH / 2f + d.dp(20f),
            tex.widthPx, tex.heightPx, 1f)
    }

    /**
     * Twelve dots lie on a 26dp circle centred 40dp above the viewport centre, one revolution per
     * 1/1.2 s. Each dot's alpha comes from its phase t = (i/12 − spin) mod 1, wrapped into [0, 1)
     * because Kotlin's % keeps the sign. For example, at spin 0.25, dot 3 has t = 0 (alpha 0.15)
     * and dot 2 has t ≈ 0.917 (alpha ≈ 0.93).
     */
    private fun drawSpinner(d: Dimens, now: Long) {
        val cx = viewportW / 2f
        val cy = viewportH / 2f - d.dp(40f)
        val radius = d.dp(26f)
        val dot = d.dp(6f)
        val count = 12
        val spin = (now / 1e9) * 1.2
        geometry.beginBatch(projection)
        for (i in 0 until count) {
            val angle = 2.0 * (i.toFloat() / count) * Math.PI
            val px = (cx + radius * cos(angle)).toFloat()
            val py = (cy + radius * sin(angle)).toFloat()
            val t = ((i.toFloat() / count) - spin) % 1.0
            val alpha = (0.15 + 0.85 * (if (t < 0) t + 1.0 else t)).toFloat()
            geometry.addRect(px - dot / 2f, py - dot / 2f, dot, dot, 0.9f, 0.9f, 1f, alpha)
        }
        geometry.endBatch()
    }

    /**
     * The staff panel spans 40dp from the left, 62% of the viewport width, 22% of its height, with
     * its top at 40% of the height. Notes, the cursor and sung-pitch markers all share one
     * horizontal time scale. The song length comes from patternLengthMs if it is positive,
     * otherwise the latest onset plus 2000 ms, otherwise 240000 ms. For example, a largest onset
     * of 180000 gives 182000.
     */
    private fun drawPitch(d: Dimens, now: Long) {
        if (!scene.pitchVisible) return
        val gameX = d.dp(40f)
        val gameW = viewportW * 0.62f
        val gameH = viewportH * 0.22f
        val gameY = viewportH * 0.40f

        val sampleCount = controller.pitchMarkers.snapshot(markerTimes, markerFreqs)
        val cursorTimeMs = computeCurrentTime(sampleCount, now)

        val patternLength = scene.pitchData?.patternLengthMs ?: 0L
        val songLengthMs = if (patternLength > 0L) patternLength.toDouble()
        else scene.pitchData?.onsetTimesMs?.maxOrNull()?.takeIf { it > 0L }?.let { (it + 2000).toDouble() } ?: 240000.0

        geometry.beginBatch(projection)

        geometry.addRect(gameX, gameY, gameW, gameH, 0f, 0f, 0f, 0.35f)

        scene.pitchData?.let { data ->
            val noteCount = minOf(data.pitches.size, data.beats.size, data.onsetTimesMs.size)
            // A zero or negative beat total becomes 1 so the width division below is always
            // defined.
            val totalBeatTime = data.beats.take(noteCount).sum().let { if (it <= 0f) 1f else it }
            val staffMinHz = 60f
            val staffMaxHz = 1200f
            val noteHeight = d.dp(10f)
            for (i in 0 until noteCount) {
                if (data.pitches[i] <= 0f) continue
                val startX = timeToX(gameX, songLengthMs, gameW, data.onsetTimesMs[i].toDouble())
                // Width is the note's share of the summed beats, applied to the full panel width,
                // then clipped to the panel below.
                val noteW = ((data.beats[i] / totalBeatTime) * gameW).toFloat()
                val y = pitchToY(data.pitches[i], staffMinHz, staffMaxHz, gameY, gameH)
                val left = startX.coerceAtLeast(gameX)
                val right = (startX + noteW).coerceAtMost(gameX + gameW)
                if (right > left) {
                    geometry.addRect(left, y - noteHeight / 2f, right - left, noteHeight, 0.72f, 0.72f, 0.72f, 0.85f)
                }
            }
        }

        val cursorX = timeToX(gameX, songLengthMs, gameW, cursorTimeMs)
        geometry.addRect(cursorX - 1f, gameY, 2f, gameH, 1f, 1f, 1f, 0.7f)

        val dotSize = d.dp(6f)
        for (i in 0 until sampleCount) {
            val mx = timeToX(gameX, songLengthMs, gameW, markerTimes[i].toDouble())
            if (mx < gameX || mx > gameX + gameW) continue
            val y = pitchToY(markerFreqs[i], 60f, 1200f, gameY, gameH)
            geometry.addRect(mx - dotSize / 2f, y - dotSize / 2f, dotSize, dotSize, 1f, 0.2f, 0.2f, 0.95f)
        }
        geometry.endBatch()
    }

    /**
     * Time wraps modulo the length; the second modulo moves negative remainders into [0, length).
     * For example, with length 10000, −2500 → 7500 → 75% of the width, and 12500 → 2500 → 25%.
     */
    private fun timeToX(x0: Float, lengthMs: Double, width: Float, timeMs: Double): Float {
        val pathTime = timeMs % lengthMs
        val normTime = (pathTime + lengthMs) % lengthMs
        val progress = normTime / lengthMs
        return x0 + (progress * width).toFloat()
    }

    /**
     * The last snapshot entry is taken as the latest marker. When it changes, the current frame
     * time is stored, and the cursor advances from it on the frame clock. For example, a marker at
     * 5000 ms seen one 16.7 ms frame earlier puts the cursor at 5016.7 ms. With no samples the
     * previous value is returned unchanged.
     */
    private fun computeCurrentTime(sampleCount: Int, now: Long): Double {
        if (sampleCount > 0) {
            val latest = markerTimes[sampleCount - 1]
            if (latest != lastMarkerTimeMs) {
                lastMarkerTimeMs = latest
                lastMarkerNanos = now
            }
            currentTimeMs = lastMarkerTimeMs.toDouble() + ((now - lastMarkerNanos).toDouble() / 1e6)
        }
        return currentTimeMs
    }

    /**
     * Frequencies are clamped and mapped on a semitone scale, so equal pitch ratios get equal
     * distances, with minHz at the bottom and maxHz at the top. For example, 60 Hz ≈ note 34.5 and
     * 1200 Hz ≈ 86.4, so 440 Hz (note 69) lands about 66.5% of the way up.
     */
    private fun pitchToY(freq: Float, minHz: Float, maxHz: Float, top: Float, height: Float): Float {
        val f = freq.coerceIn(minHz, maxHz)
        val note = hertzToMidiNote(f)
        val min = hertzToMidiNote(minHz)
        val max = hertzToMidiNote(maxHz)
        val pct = ((note - min) / (max - min)).toFloat()
        return top + height - (pct * height)
    }

    /**
     * Standard MIDI mapping: 440 Hz is note 69 and each doubling adds 12, so 880 Hz gives 81.
     * Non-positive input returns 0.
     */
    private fun hertzToMidiNote(hz: Float): Double {
        return if (hz > 0f) (ln(hz.toDouble() / 440.0) / ln(2.0) * 12.0) + 69.0 else 0.0
    }

    /**
     * The wheel is a square 55% of the shorter viewport side, rotated about the centre by
     * wheelAngle. The lighting texture is drawn unrotated over the same square.
     */
    private fun drawMiniGame(d: Dimens) {
        if (!scene.miniGameVisible) return
        val size = minOf(viewportW, viewportH) * 0.55f
        val cx = viewportW / 2f
        val cy = viewportH / 2f
        wheelSlot.texture?.let { drawTextureRotated(it, cx, cy, size, size, scene.wheelAngle, 1f) }
        lightingSlot.texture?.let { drawTexture(it, cx - size / 2f, cy - size / 2f, size, size, 1f) }
    }

    /**
     * The face and label form one vertically centred stack, each horizontally centred, with the
     * 96dp face above the label.
     */
    private fun drawMiniGameResult(c: TextureCache, st: TextStyles, d: Dimens) {
        val text = scene.resultText
        val face = resultFaceSlot.texture
        if (text == null && face == null) return
        val faceSize = if (face != null) d.dp(96f) else 0f
        val label = text?.let { c.get("result:$it") { resultTextTex(it, st) } }
        val gap = d.dp(12f)
        // The gap is added only between a face and a label, so either alone is centred exactly.
        val totalH = faceSize + (label?.let { (if (face != null) gap else 0f) + it.heightPx } ?: 0f)
        var y = (viewportH - totalH) / 2f
        if (face != null) {
            drawTexture(face, (viewportW - faceSize) / 2f, y, faceSize, faceSize, 1f)
            y += faceSize + gap
        }
        label?.let { drawTexture(it, (viewportW - it.widthPx) / 2f, y, it.widthPx, it.heightPx, 1f) }
    }

    /**
     * Applied right to left to the same quad as drawTexture: scale to w × h, shift by half so its
     * centre is at the origin, rotate about z, then move to (cx, cy). Because y points down,
     * positive angles turn clockwise on screen.
     */
    private fun drawTextureRotated(
        texture: GlTexture, cx: Float, cy: Float, w: Float, h: Float,
        angleDeg: Float, alpha: Float,
    ) {
        val p = program ?: return
        val d = drawable ?: return
        Matrix.setIdentityM(model, 0)
        Matrix.translateM(model, 0, cx, cy, 0f)
        Matrix.rotateM(model, 0, angleDeg, 0f, 0f, 1f)
        Matrix.translateM(model, 0, -w / 2f, -h / 2f, 0f)
        Matrix.scaleM(model, 0, w, h, 1f)
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0)
        p.draw(mvp, d, texture.id, alpha)
    }

    /**
     * Scaling by w and h and then translating places the quad at (x, y) with size w × h in pixels.
     * Because model and mvp are shared, each call overwrites the previous call's matrices.
     */
    private fun drawTexture(texture: GlTexture, x: Float, y: Float, w: Float, h: Float, alpha: Float) {
        val p = program ?: return
        val d = drawable ?: return
        Matrix.setIdentityM(model, 0)
        Matrix.translateM(model, 0, x, y, 0f)
        Matrix.scaleM(model, 0, w, h, 1f)
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0)
        p.draw(mvp, d, texture.id, alpha)
    }
}
