/*
 * Gathers the draw modifier nodes reachable from one Modifier.Node into a caller-supplied list. It
 * recurses through delegating nodes by reading their delegate via reflection. A node that is both
 * a DrawModifierNode and a DelegatingNode takes only the draw branch, so its delegate is not
 * followed.
 */
package app.compose

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.DrawModifierNode
import app.bitmap.ViewMaskCache
import app.registry.ItemRegistry
import app.registry.LazyHolder
import app.view.Logger
import java.util.ArrayList

internal class DrawNodeCollector(
    logger: Logger,
    val viewCache: ViewMaskCache,
    val nodeCache: ItemRegistry
) {
    companion object {
        @JvmStatic
        fun collectDrawNodes(nodes: ArrayList<Modifier.Node>, node: Modifier.Node) {
            when (node) {
                is DrawModifierNode -> {
                    // A BackwardsCompatNode is only collected when its reflected kind field equals 4
                    if (node::class.java.simpleName == "BackwardsCompatNode") {
                        val kind = try {
                            LazyHolder.kindSetField.value?.get(node) as? Int
                        } catch (e: Throwable) {
                            null
                        }
                        // A null kind, from a missing field or a failed read, also fails this
                        // test, so the node is left out.
                        if (kind != 4) {
                            return
                        }
                    }
                    nodes.add(node)
                }

                is DelegatingNode -> {
                    val delegate = try {
                        LazyHolder.delegateField.value?.get(node) as? Modifier.Node
                    } catch (e: Throwable) {
                        null
                    }
                    // Nodes of other types, and a delegate that cannot be read, add nothing to the
                    // list.
                    delegate?.let {
                        collectDrawNodes(nodes, it)
                    }
                }
            }
        }
    }
}
