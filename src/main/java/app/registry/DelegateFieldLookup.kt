/*
 * Reflects the private "delegate" field of DelegatingNode, made accessible, returning null if the
 * lookup throws.
 */
package app.registry

import androidx.compose.ui.node.DelegatingNode
import java.lang.reflect.Field

internal object DelegateFieldLookup : () -> Field? {
    override fun invoke(): Field? =
        DelegatingNode::class.java.runCatching {
            getDeclaredField("delegate").apply { isAccessible = true }
        }.getOrNull()
}
