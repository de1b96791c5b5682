/*
 * Decides whether uploading must pause, from one stored "day|bytes" entry. For example, with a
 * budget of 1000 and a stored count of 1200, uploads are held only while the stored day equals
 * today. The same count under an earlier day never holds anything.
 */
package app.network

import app.storage.KeyValueStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Counts the bytes uploaded per calendar day, kept in the store as "date|bytes" under
 * "upload-history", and holds uploads once today's bytes reach the daily budget.
 */
class BandwidthThrottler(
    val store: KeyValueStore,
    private val dailyBudgetBytes: Int,
    val enabled: Boolean = true,
) {
    /**
     * The date of the last counted upload, read from the stored history.
     */
    val lastDate: String?
        get() = store.getString(HISTORY_KEY)?.substringBefore('|')

    /**
     * Parsed from the store once, when the object is built. An absent or unparsable count starts
     * at 0, and later store writes do not change this property.
     */
    var bytesToday: Int = store.getString(HISTORY_KEY)?.substringAfter('|')?.toIntOrNull() ?: 0

    /**
     * The day is compared on every call using the device clock, so a stored count from an earlier
     * day stops blocking as soon as the date changes. With enabled false, this is never true.
     */
    fun isOverBudget(): Boolean =
        enabled && lastDate == dateFormat.format(Date()) && bytesToday >= dailyBudgetBytes

    companion object {
        const val HISTORY_KEY = "upload-history"
        /**
         * Locale.US keeps the formatted day the same whatever the device locale, and one formatter
         * is shared by all instances.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }
}
