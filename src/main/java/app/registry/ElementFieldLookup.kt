/*
 * Reflects the accessible "element" field of the backwards-compatible node class, or null when the
 * class or field is missing.
 */
package app.registry

import java.lang.reflect.Field

internal object ElementFieldLookup : () -> Field? {
    override fun invoke(): Field? {
        val clazz = LazyHolder.backwardsCompatNodeClass.value ?: return null
        return clazz.runCatching {
            getDeclaredField("element").apply { isAccessible = true }
        }.getOrNull()
    }
}
