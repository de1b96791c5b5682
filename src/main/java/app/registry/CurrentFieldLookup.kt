/*
 * Reflects the accessible "current" field of LazyHolder's node chain class, or null if either is
 * unavailable.
 */
package app.registry

import java.lang.reflect.Field

internal object CurrentFieldLookup : () -> Field? {
    override fun invoke(): Field? {
        val clazz = LazyHolder.nodeChainClass.value ?: return null
        return clazz.runCatching {
            getDeclaredField("current").apply { isAccessible = true }
        }.getOrNull()
    }
}
