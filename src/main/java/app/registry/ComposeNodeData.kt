/*
 * Pairs weak references to a node's modifier vector and children vector, so these vectors can
 * still be garbage collected.
 */
package app.registry

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.Modifier
import java.lang.ref.WeakReference

internal data class ComposeNodeData(
    val modifiersRef: WeakReference<MutableVector<Modifier.Element>?>,
    val childrenRef: WeakReference<MutableVector<*>?>
)
