/*
 * A supplier function that returns the same fixed string on every call.
 */
package app.registry

class ConstantSupplier(private val value: String) : () -> String {
    override fun invoke(): String = value
}
