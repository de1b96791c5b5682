/*
 * Reflects the accessible "measurePolicy" field of the layout node class, or null when the class
 * or field is missing.
 */
package app.registry

import java.lang.reflect.Field

internal object MeasurePolicyFieldLookup : () -> Field? {
    override fun invoke(): Field? {
        val clazz = LazyHolder.layoutNodeClass.value ?: return null
        return clazz.runCatching {
            getDeclaredField("measurePolicy").apply { isAccessible = true }
        }.getOrNull()
    }
}
