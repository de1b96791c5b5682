/*
 * Lazy log message for a snapshot skipped because processing latency exceeded a limit.
 */
package app.capture

internal class SkippedLatencyMessage(
    private val latencyMs: Long
) : () -> String {
    override fun invoke(): String {
        val latencyThreshold = 500
        return "Skipping snapshot processing since processing latency ($latencyMs) > ($latencyThreshold)"
    }
}
