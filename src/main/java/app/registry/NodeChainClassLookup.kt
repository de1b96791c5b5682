/*
 * Resolves the Compose NodeChain class by name, or null if absent.
 */
package app.registry

internal object NodeChainClassLookup : () -> Class<*>? {
    override fun invoke(): Class<*>? =
        runCatching { Class.forName("androidx.compose.ui.node.NodeChain") }.getOrNull()
}
