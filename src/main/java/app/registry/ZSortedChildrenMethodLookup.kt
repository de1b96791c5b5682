/*
 * Finds the no-argument "getZSortedChildren" method of the layout node class, or null if
 * unavailable.
 */
package app.registry

import java.lang.reflect.Method

internal object ZSortedChildrenMethodLookup : () -> Method? {
    override fun invoke(): Method? {
        val clazz = LazyHolder.layoutNodeClass.value ?: return null
        return ReflectionUtils.getDeclaredMethodOrNull(clazz, "getZSortedChildren")
    }
}
