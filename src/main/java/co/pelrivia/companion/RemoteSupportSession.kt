/*
 * Holds a support session's code, secret and expiry, rendering them as a JSON invitation or camera
 * link; qrBitmap draws any string as a square black-and-white QR image.
 */
package co.pelrivia.companion

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject

data class RemoteSupportSession(val code: String, val secret: String, val expiresAt: String) {
    fun invitation(): String = JSONObject().put("v", 1).put("type", "pelrivia-support").put("code", code).put("secret", secret).put("expiresAt", expiresAt).toString()
    /**
     * Only the code has its spaces removed; secret and source are inserted unchanged.
     */
    fun cameraLink(source: String): String = "https://remote.support.example/camera/#code=${code.replace(" ", "")}&password=$secret&source=$source"
    val expiresAtMillis: Long? get() = SupportFormat.parseIsoMillis(expiresAt)
}

fun qrBitmap(value: String, size: Int = 768): Bitmap {
    val bits = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        // Pixels are row-major, so (x=3, y=2) at size 768 lands at index 1539.
        val row = y * size
        for (x in 0 until size) pixels[row + x] = if (bits.get(x, y)) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).apply { setPixels(pixels, 0, size, 0, 0, size, size) }
}
