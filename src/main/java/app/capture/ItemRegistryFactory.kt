/*
 * A function object that callers can hold and call whenever they need an empty registry.
 */
package app.capture

import app.registry.ItemRegistry

/**
 * Returns a new, empty ItemRegistry on every call, never a shared one.
 */
internal object ItemRegistryFactory : () -> ItemRegistry {
    override fun invoke(): ItemRegistry = ItemRegistry()
}
