/*
 * Lazy log message naming a Throwable raised while uploading events.
 */
package app.capture

internal class UploadErrorMessage(private val error: Throwable) : () -> String {
    override fun invoke(): String {
        return "Error uploading events to server: $error"
    }
}
