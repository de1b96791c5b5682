/*
 * Reflects the accessible "head" field of the node chain class, or null when the class or field is
 * missing.
 */
package app.registry

import java.lang.reflect.Field

internal object HeadFieldLookup : () -> Field? {
    override fun invoke(): Field? {
        val clazz = LazyHolder.nodeChainClass.value ?: return null
        return clazz.runCatching {
            getDeclaredField("head").apply { isAccessible = true }
        }.getOrNull()
    }
}
