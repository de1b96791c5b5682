/*
 * Supplies a fixed log message for a failure to encode a bitmap render.
 */
package app.view

internal object Base64ErrorMessage : Function0<String> {
    override fun invoke(): String {
        return "Error getting base64 for bitmap rendering"
    }
}
