/*
 * Draws the current activity's decor view into a bitmap and writes it as a PNG. Without a current
 * activity it throws IllegalStateException. context only supplies the package name for that
 * message.
 */
package vn.garrifen.ktv.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import vn.garrifen.ktv.OKtv

/** Writes a PNG of the app's own window to the path asked for. */
object ProjectionCapture {
    fun capture(context: Context, outPath: String) {
        val activity = OKtv.instance.currentActivity?.get() ?: throw IllegalStateException("no window to capture (${context.packageName})")
        val view = activity.window.decorView
        // createBitmap rejects a zero width or height, so a view not yet laid out still yields a
        // 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Parent folders are created first. PNG is lossless, so the quality value 100 does not
        // change the output.
        File(outPath).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
