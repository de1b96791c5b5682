/*
 * When invoked, reads a layout's z-sorted children by reflection and packages them with the given
 * modifier vector into a ComposeNodeData that holds both weakly.
 */
package app.compose

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo
import app.registry.ComposeNodeData
import app.registry.LazyHolder
import java.lang.ref.WeakReference

internal class LazyChildrenReader(
    val vector: MutableVector<Modifier.Element>?,
    val layoutInfo: LayoutInfo
) : () -> ComposeNodeData {
    override fun invoke(): ComposeNodeData {
        val reference = WeakReference(vector)
        val children = try {
            // A failed reflective call, or a result that is not a MutableVector, leaves the
            // children reference empty.
            LazyHolder.zSortedChildrenMethod.value?.invoke(layoutInfo) as? MutableVector<*>
        } catch (e: Throwable) {
            null
        }
        return ComposeNodeData(
            modifiersRef = reference,
            childrenRef = WeakReference(children)
        )
    }
}
