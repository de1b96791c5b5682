/*
 * Supplies the fixed message that Debouncer logs with a caught error.
 */
package viewtracking

internal object DebouncerErrorMessage : () -> String {
    override fun invoke(): String = "Debouncer error"
}
