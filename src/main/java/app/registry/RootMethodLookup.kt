/*
 * Finds the no-argument "getRoot" method of the Compose view class, or null if unavailable.
 */
package app.registry

import java.lang.reflect.Method

internal object RootMethodLookup : () -> Method? {
    override fun invoke(): Method? {
        val clazz = LazyHolder.androidComposeViewClass.value ?: return null
        return ReflectionUtils.getDeclaredMethodOrNull(clazz, "getRoot")
    }
}
