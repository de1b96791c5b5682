/*
 * Finds a declared method by name and parameter types, made accessible, or returns null on any
 * failure.
 */
package app.registry

import java.lang.reflect.Method

internal object ReflectionUtils {

    fun getDeclaredMethodOrNull(clazz: Class<*>, name: String, vararg paramTypes: Class<*>): Method? =
        clazz.runCatching { getDeclaredMethod(name, *paramTypes).apply { isAccessible = true } }
            .getOrNull()
}
