/*
 * Reads and writes strings in one private preferences file that every instance opens by the same
 * name. Absent keys give null, and put is only another name for putString.
 */
package app.storage

import android.content.Context
import app.view.Logger

/**
 * Small string values kept in the app's shared preferences.
 */
open class KeyValueStore(context: Context, protected val logger: Logger) {
    private val preferences = context.getSharedPreferences("session-replay", Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String) {
        // commit writes synchronously before returning, so the caller waits for the disk write.
        preferences.edit().putString(key, value).commit()
    }

    fun put(key: String, value: String) = putString(key, value)
}
