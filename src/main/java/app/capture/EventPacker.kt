/*
 * Turns one ReplayEvent into printable text through the injected Gson, compressing the JSON before
 * encoding it.
 */
package app.capture

import android.util.Base64
import app.model.ReplayEvent
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream

/**
 * Packs an event for upload: its JSON, zlib-deflated, in Base64 text.
 */
internal class EventPacker(private val gson: Gson) {
    fun pack(event: ReplayEvent): String {
        val bytes = ByteArrayOutputStream()
        // use closes the deflater before the bytes are read, which writes its final block; reading
        // before the close would give a cut-off stream. toByteArray encodes the JSON as UTF-8.
        DeflaterOutputStream(bytes).use { it.write(gson.toJson(event).toByteArray()) }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }
}
