/*
 * Turns a queue of pending snapshot nodes into ViewNode records, one node per call and
 * breadth-first. buildNode takes the head of the deque, maps it, and appends any child nodes it
 * finds to the tail, so a caller keeps calling until the deque is empty. Plain view nodes go to
 * the view mapper. Compose layout nodes are handled here by reading their modifier list and
 * modifier node chain through LazyHolder field accessors. Ids, child lists and screenshotters are
 * kept in caches that outlast a single pass, so later snapshots of the same layout reuse them.
 */
package app.capture

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.InteroperableComposeUiNode
import androidx.compose.ui.platform.InspectableValue
import app.view.ComposeScreenshotter
import app.view.Logger
import app.bitmap.IdGenerator
import app.bitmap.ViewMaskCache
import app.compose.CompositionData
import app.compose.DrawNodeCollector
import app.compose.EmptyResultHolder
import app.compose.LayoutSnapshotNode
import app.compose.LazyChildrenReader
import app.compose.SnapshotNode
import app.compose.ViewHierarchyMapper
import app.compose.ViewSnapshotNode
import app.registry.ComposeNodeData
import app.registry.LazyHolder
import app.registry.MaskElement
import app.model.ViewNode
import app.session.WebViewSessionManager
import com.amplitude.android.sessionreplay.config.MaskLevel
import java.lang.ref.WeakReference

internal class SnapshotNodeBuilder(
    val logger: Logger,
    val viewCache: ViewMaskCache,
    val webViewManager: WebViewSessionManager
) {
    val viewMapper by lazy(ViewHierarchyMapperFactory(this))
    val drawNodeCollector by lazy(DrawNodeCollectorFactory(this))
    val nodeCache by lazy(ItemRegistryFactory)
    val defaultValue by lazy {
        Pair(null, emptyList<SnapshotNode>())
    }

    fun buildNode(deque: ArrayDeque<SnapshotNode>): ViewNode? {
        // Throws NoSuchElementException when the deque is empty, so callers must check it first.
        val snapshotNode = deque.removeFirst()
        val (resultNode, children) = when (snapshotNode) {
            is ViewSnapshotNode -> viewMapper.buildNode(snapshotNode)
            is LayoutSnapshotNode -> {
                val layoutInfo = snapshotNode.layoutInfo
                // A node that is detached, not placed, or has zero or negative width or height
                // produces no ViewNode and queues no children. For example, a 0x40 layout is
                // skipped.
                if (!layoutInfo.isAttached || !layoutInfo.isPlaced || layoutInfo.width <= 0 || layoutInfo.height <= 0) {
                    EmptyResultHolder.empty
                } else {
                    // Ids are keyed by the LayoutInfo's identity hash, so the same layout object
                    // keeps one id across snapshots, and IdGenerator is called only the first time
                    // that object is seen.
                    val viewId = drawNodeCollector.viewCache.entryMap.value.getOrPut(System.identityHashCode(layoutInfo)) {
                        IdGenerator.nextId()
                    }
                    val originalNode = snapshotNode.node
                    val bounds = layoutInfo.coordinates.boundsInParent()

                    var maskNode: String? = null
                    var testTag: String? = null

                    // Compose internals are read via reflection; any failure counts as absent
                    val nodeChain = try {
                        LazyHolder.nodesField.value?.get(layoutInfo)
                    } catch (e: Throwable) {
                        null
                    }
                    val modifiers = if (nodeChain != null) {
                        try {
                            LazyHolder.currentField.value?.get(nodeChain) as? MutableVector<Modifier.Element>
                        } catch (e: Throwable) {
                            null
                        }
                    } else {
                        null
                    }

                    // The size check is needed because a do-while body always runs once and would
                    // index an empty vector. If several MaskElement modifiers are present, the
                    // last one wins; the layout-id value is used only when it is a String.
                    if (modifiers != null && modifiers.size > 0) {
                        val size = modifiers.size
                        var index = 0

                        do {
                            val element = modifiers[index]
                            if (element is MaskElement) {
                                maskNode = element.mode
                            } else if (element.javaClass.simpleName == "LayoutIdElement") {
                                testTag = (element as InspectableValue).valueOverride as? String
                            }
                        } while (++index < size)
                    }

                    // Mask labels come down from the parent. A parent labelled amp-mask overrides
                    // the node's own modifier; otherwise the parent label is used only when no
                    // modifier set one. For example, a parent amp-mask with a child amp-block
                    // modifier gives amp-mask.
                    if (originalNode?.label == "amp-mask") {
                        maskNode = "amp-mask"
                    } else if (maskNode == null) {
                        maskNode = originalNode?.label
                    }

                    // The block flag is stored in the visible field, and a blocked node is
                    // returned without children, so nothing below it is walked.
                    val isBlockTagSet = maskNode == "amp-block"
                    val interopView = (layoutInfo as? InteroperableComposeUiNode)?.getInteropView()
                    // The layout id, or unknown when there is none, becomes the class name, which
                    // also goes into CompositionData below.
                    if (testTag == null) {
                        testTag = "unknown"
                    }
                    val viewNode = ViewNode(
                        nodeId = viewId,
                        viewClassName = testTag,
                        visible = isBlockTagSet,
                        x = bounds.left.toInt(),
                        y = bounds.top.toInt(),
                        scale = 0.0f,
                        width = bounds.width.toInt(),
                        height = bounds.height.toInt(),
                        label = maskNode,
                    )
                    // The node is linked before children are decided, so blocked and interop nodes
                    // still appear under their parent.
                    originalNode?.addChild(viewNode)
                    if (viewNode.visible) {
                        Pair(viewNode, emptyList<SnapshotNode>())
                    } else {
                        // A layout that hosts an Android view returns that view as a
                        // ViewSnapshotNode child instead of reading Compose children.
                        if (interopView == null) {
                            val childrenReader = LazyChildrenReader(modifiers, layoutInfo)
                            // The cache is keyed first by the snapshot's nodeId and then by
                            // viewId. The children reader runs only when that pair is missing, so
                            // later passes reuse the stored children.
                            val nodeData = drawNodeCollector.nodeCache.entries
                                .getOrPut(snapshotNode.nodeId) { LinkedHashMap() }
                                .getOrPut(viewId) { childrenReader.invoke() }

                            // A missing modifier list on either side counts as empty, so a null
                            // list compared with an empty one counts as unchanged.
                            val cachedModifiers = nodeData.modifiersRef.get() ?: MutableVector<Modifier.Element>()
                            val currentModifiers = modifiers ?: MutableVector<Modifier.Element>()
                            val modifiersChanged = !cachedModifiers.contentEquals(currentModifiers)
                            if (modifiersChanged) {
                                // Remember the new modifiers while keeping the known children
                                val updatedData = ComposeNodeData(WeakReference(modifiers), nodeData.childrenRef)
                                drawNodeCollector.nodeCache.entries
                                    .getOrPut(snapshotNode.nodeId) { LinkedHashMap() }[viewId] = updatedData
                            }

                            // Walk the modifier node chain from its head
                            val drawNodes = ArrayList<Modifier.Node>()
                            // If the head cannot be read, the loop below is skipped and no draw
                            // nodes are collected.
                            var modifierNode = if (nodeChain != null) {
                                try {
                                    LazyHolder.headField.value?.get(nodeChain) as? Modifier.Node
                                } catch (e: Throwable) {
                                    null
                                }
                            } else {
                                null
                            }
                            // Follows child links from the head until a link is null or cannot be
                            // read, and collectDrawNodes appends to drawNodes in chain order.
                            while (modifierNode != null) {
                                DrawNodeCollector.collectDrawNodes(drawNodes, modifierNode)
                                modifierNode = try {
                                    LazyHolder.childField.value?.get(modifierNode) as? Modifier.Node
                                } catch (e: Throwable) {
                                    null
                                }
                            }

                            // Without draw nodes, the formatter on transientProps is left as it
                            // was and no screenshotter is made.
                            if (drawNodes.isNotEmpty()) {
                                val props = viewNode.transientProps
                                val cache = drawNodeCollector.viewCache
                                val nodeId = viewNode.id
                                val compositionData = CompositionData(
                                    viewNode.viewClassName,
                                    viewNode.width,
                                    viewNode.height,
                                    layoutInfo.density,
                                    layoutInfo.layoutDirection
                                )
                                // Screenshotters are stored in renderCache under viewNode.id and
                                // stay there across passes.
                                var screenshotter = cache.renderCache[nodeId] as? ComposeScreenshotter
                                // Reuses the cached screenshotter unless tag, size, density,
                                // layout direction or the modifiers changed.
                                if (screenshotter == null || screenshotter.compositionData != compositionData || modifiersChanged) {
                                    // Falls back to Light when the config sets no mask level.
                                    val maskLevel = cache.privacyConfig.maskLevel ?: MaskLevel.Light
                                    screenshotter = ComposeScreenshotter(compositionData, drawNodes as ArrayList<DrawModifierNode>, maskLevel, cache.logger)
                                    cache.renderCache[nodeId] = screenshotter
                                }
                                props.formatter = screenshotter
                            }

                            // If the cached children reference yields null, no children are
                            // queued. Otherwise each child becomes a LayoutSnapshotNode with this
                            // ViewNode as its parent and the same snapshot nodeId, so its cache
                            // lookups stay in the same group.
                            val childVector = nodeData.childrenRef.get()
                            val childNodes = if (childVector != null) {
                                Array(childVector.size) { index ->
                                    LayoutSnapshotNode(
                                        childVector[index] as LayoutInfo,
                                        viewNode,
                                        snapshotNode.nodeId
                                    )
                                }.toList()
                            } else {
                                emptyList()
                            }
                            Pair(viewNode, childNodes)
                        } else {
                            Pair(
                                viewNode,
                                listOf(ViewSnapshotNode(interopView, viewNode))
                            )
                        }
                    }
                }
            }
        }

        // Adding children at the tail makes the walk breadth-first.
        deque.addAll(children)

        // The result may be null, for example for a node skipped by the size check, so callers
        // should keep draining the deque either way.
        return resultNode
    }
}
