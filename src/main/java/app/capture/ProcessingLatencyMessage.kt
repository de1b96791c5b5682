/*
 * Lazy log message reporting a given processing latency in milliseconds.
 */
package app.capture

internal class ProcessingLatencyMessage(private val latencyMs: Long) : () -> String {
    override fun invoke(): String = "Processing latency: $latencyMs ms"
}
