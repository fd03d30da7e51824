/*
 * Builds the overlay's text labels and simple marks as ARGB_8888 bitmaps that the caller owns.
 * textBitmap measures the text with the style's font and sizes the bitmap to fit it plus padding.
 * It then draws either a drop shadow or a rounded plate behind the text, never both. solid fills a
 * square bitmap edge to edge or with a circle. The small internal functions only choose the style,
 * text colour and background colour for each overlay element.
 */
package vn.garrifen.tvoverlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import kotlin.math.ceil

/** [text] in [style], on a rounded [background] when it has one (0: none), [pad] px around. */
private fun textBitmap(text: String, style: TextStyles.Style, background: Int = 0, pad: Float = style.textSizePx * 0.4f, color: Int = style.color): Bitmap {
    // One paint measures the text and draws it, so the bitmap size matches what is drawn.
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = style.typeface
        textSize = style.textSizePx
        this.color = color
        // The shadow is drawn only on bare text, since a background already gives contrast: its
        // radius is a tenth of the text size (40 px text gives 4 px) and it sits 1 px lower;
        // radius 0 turns it off.
        setShadowLayer(if (background == 0) style.textSizePx / 10f else 0f, 0f, 1f, 0xC0000000.toInt())
    }
    val fm = paint.fontMetrics
    // The width is the text's advance plus pad on both sides, rounded up, and at least 1 because
    // createBitmap rejects a zero size. For 40 px text the default pad is 16, so a 100.2 px
    // advance gives ceil(132.2) = 133.
    val w = ceil(paint.measureText(text) + pad * 2).toInt().coerceAtLeast(1)
    // The ascent is negative, so descent minus ascent is the full line height, with the same pad
    // above and below.
    val h = ceil(fm.descent - fm.ascent + pad * 2).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    if (background != 0) {
        // The corner radius is a quarter of the height, so an 80 px tall label gets 20 px corners.
        canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), h / 4f, h / 4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = background })
    }
    // The baseline goes at pad minus ascent, which puts the top of the ascent exactly at pad.
    canvas.drawText(text, pad, pad - fm.ascent, paint)
    return bitmap
}

/**
 * The circle touches all four edges, so only the corners stay transparent; otherwise every pixel
 * takes the colour.
 */
private fun solid(size: Int, color: Int, round: Boolean): Bitmap {
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    val canvas = Canvas(bitmap)
    if (round) canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint) else canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), paint)
    return bitmap
}

/**
 * badgeTex looks the source up with getValue, which throws NoSuchElementException for any
 * SongSource missing from this map.
 */
private val SOURCE_COLORS = mapOf(
    SongSource.HDD to 0xFF12B76A.toInt(), SongSource.USB to 0xFF2E90FA.toInt(), SongSource.YOUTUBE to 0xFFF04438.toInt(),
    SongSource.SOUNDCLOUD to 0xFFF79009.toInt(), SongSource.MIXCLOUD to 0xFF7A5AF8.toInt(), SongSource.LAN to 0xFF06AED4.toInt(),
)

/**
 * The badge's plate colour comes from the song's source, so each source has its own colour.
 */
@Suppress("UNUSED_PARAMETER")
internal fun badgeTex(label: String, st: TextStyles, info: SongInfo, d: Dimens) =
    textBitmap(label, st.body, SOURCE_COLORS.getValue(info.source))

internal fun songTex(line: String, st: TextStyles) = textBitmap(line, st.title)

internal fun iconTex(text: String, st: TextStyles) = textBitmap(text, st.body, 0x99000000.toInt())

internal fun wifiTex(text: String, st: TextStyles) = textBitmap(text, st.wifi)

/** Each line's mark: a dot for the network, a square for the password, a ring for the address. */
internal fun wifiIcon(line: WifiLines.Line, sizePx: Int, tint: Int): Bitmap = when (line.icon) {
    WifiLines.Icon.NETWORK -> solid(sizePx, tint, true)
    WifiLines.Icon.PASSWORD -> solid(sizePx, tint, false)
    WifiLines.Icon.ADDRESS -> solid(sizePx, tint, true).also { b ->
        Canvas(b).drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF000000.toInt() })
    }
}

internal fun pairTex(code: String, st: TextStyles) = textBitmap(code, st.big, 0xCC000000.toInt())

internal fun toastTex(text: String, st: TextStyles) = textBitmap(text, st.body, 0xCC000000.toInt())

/**
 * The score is drawn in decimal digits, without a background, so it gets the drop shadow.
 */
internal fun scoreTex(score: Int, st: TextStyles) = textBitmap(score.toString(), st.big)

internal fun announceTex(text: String, st: TextStyles) = textBitmap(text, st.title)

/**
 * The colour argument replaces only the text colour; there is no background, so the text keeps its
 * shadow.
 */
internal fun recTex(st: TextStyles) = textBitmap("REC", st.body, color = 0xFFF04438.toInt())

/**
 * A fixed 32 px disc, whatever the text styles are.
 */
internal fun dotTex() = solid(32, 0xFFF04438.toInt(), true)

/** The loading screen's dim backdrop (premultiplied: 60% black). */
internal fun backdropTex() = solid(4, 0x99000000.toInt(), false)

internal fun loadingTex(msg: String, st: TextStyles) = textBitmap(msg, st.body)

internal fun resultTextTex(text: String, st: TextStyles) = textBitmap(text, st.big, 0xCC000000.toInt())
