package app.registry

import java.lang.ref.WeakReference

/**
 * Weak references, so holding this never keeps the modifiers or children reachable.
 */
internal data class ComposeNodeData(
    val modifiersRef: WeakReference<Any?>,
    val childrenRef: WeakReference<Any?>
)
