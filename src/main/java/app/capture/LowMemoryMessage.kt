/*
 * Supplies a fixed log message for the low-memory cache-clearing shutdown.
 */
package app.capture

internal object LowMemoryMessage : () -> String {
    override fun invoke(): String {
        return "In low memory state, clearing cache and stopping session replay"
    }
}
