/*
 * Reflects the private "kindSet" field of Modifier.Node, made accessible, or returns null when the
 * lookup fails.
 */
package app.registry

import androidx.compose.ui.Modifier
import java.lang.reflect.Field

internal object KindSetFieldLookup : () -> Field? {
    override fun invoke(): Field? =
        Modifier.Node::class.java.runCatching {
            getDeclaredField("kindSet").apply { isAccessible = true }
        }.getOrNull()
}
