package app.capture

import app.registry.ItemRegistry

/**
 * Returns a new, empty ItemRegistry on every call, never a shared one.
 */
internal object NewStateFactory : () -> ItemRegistry {
    override fun invoke(): ItemRegistry = ItemRegistry()
}
