/*
 * Turns a Bitmap into text that can sit inside JSON, building the compressed bytes in memory
 * first. PNG is lossless, so the quality value of 100 does not change the pixels.
 */
package app.config

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

object BitmapEncoder {
    /**
     * The bitmap as PNG, in Base64 text without line breaks.
     */
    fun encode(bitmap: Bitmap): String {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }
}
