/*
 * Resolves the Compose backwards-compatible node class by name, or null when unavailable.
 */
package app.registry

internal object BackwardsCompatNodeClassLookup : () -> Class<*>? {
    override fun invoke(): Class<*>? =
        runCatching { Class.forName("androidx.compose.ui.node.BackwardsCompatNode") }.getOrNull()
}
