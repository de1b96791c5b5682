/*
 * Builds the surface-copy failure log line on demand, appending the copy result code only when
 * invoked.
 */
package app.view

/**
 * The copy result is turned into text only when the logger invokes this.
 */
internal class SurfaceCopyErrorMessage(private val code: Int) : () -> String {
    override fun invoke(): String = "Failed to copy surface view to bitmap: $code"
}
