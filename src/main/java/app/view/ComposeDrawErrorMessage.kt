/*
 * Builds a log message for a failed Compose draw from the caught exception's message.
 */
package app.view

internal class ComposeDrawErrorMessage(val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "Compose draw error: ${exception.message}"
    }
}
