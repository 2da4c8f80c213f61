/*
 * Turns text into a QR bitmap by encoding it with ZXing's QRCodeWriter and copying the resulting
 * bit matrix into ARGB pixels, black for set modules and white otherwise. withLogo builds on
 * bitmap: it always encodes at level H, then paints a white rounded box and the scaled logo over
 * the center of a mutable copy.
 */
package cc.galvevo.quiz.child

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Generate QR bitmaps. The logo variant uses error-correction level H so the
 *  centered logo stays scannable. */
object QrGen {
    fun bitmap(text: String, size: Int = 300, level: ErrorCorrectionLevel = ErrorCorrectionLevel.M): Bitmap {
        val hints = hashMapOf<EncodeHintType, Any>(
            EncodeHintType.ERROR_CORRECTION to level,
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        // The size is only a requested size, so the width and height are read back from the matrix
        // below.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val w = m.width; val h = m.height
        // Pixels are stored row by row, so index i maps to column i % w and row i / w; with w =
        // 300, i = 301 gives (1, 1).
        val px = IntArray(w * h) { i -> if (m[i % w, i / w]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(px, 0, w, 0, 0, w, h) }
    }

    /** Draws the logo centered on a white rounded backdrop; returns the plain code when logo is null. */
    fun withLogo(text: String, logo: Bitmap?, size: Int = 360): Bitmap {
        val qr = bitmap(text, size, ErrorCorrectionLevel.H)
        if (logo == null) return qr
        // Canvas drawing needs a mutable bitmap, hence the mutable copy.
        val out = qr.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        // With a 360 px code the logo side is 79.2, the pad is about 9.5, the white box is about
        // 98.2 wide and the corner radius is about 14.3.
        val side = out.width * 0.22f
        val pad = side * 0.12f
        val cx = out.width / 2f; val cy = out.height / 2f
        val box = RectF(cx - side / 2 - pad, cy - side / 2 - pad, cx + side / 2 + pad, cy + side / 2 + pad)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawRoundRect(box, pad * 1.5f, pad * 1.5f, bg)
        canvas.drawBitmap(logo, null, RectF(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return out
    }
}
