/*
 * Supplies the fixed log text used when capturing a view fails.
 */
package app.view

internal object ViewCaptureErrorMessage : () -> String {
    override fun invoke(): String = "Error capturing view"
}
