package vn.garrifen.libs

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** A QR code of [text], [size] pixels square, or null when it cannot be made. */
fun generateQRCode(text: String, size: Int = 400, margin: Int = 1): Bitmap? = try {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to margin))
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
} catch (e: Exception) {
    null
}

/** An order id shown in groups of four, e.g. "ABCD-EFGH-IJ". */
fun formatOid(oid: String): String = oid.chunked(4).joinToString("-")
