/*
 * Converts one level of a live Android view tree into ViewNode models. Each call builds the node
 * for one view, links it under its parent node, and returns the child snapshots still to be
 * processed, so the caller drives the walk. Ids stay stable per view instance through viewCache's
 * identity-keyed map, and attach-state listeners registered here let cleanup run later. Leaf views
 * and ViewGroups without a plain color background get a formatter from viewCache. Unmasked
 * WebViews are handed to the WebView session manager, and Compose hosts become LayoutSnapshotNode
 * entries.
 */
package app.compose

import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.layout.LayoutInfo
import androidx.core.view.children
import app.bitmap.IdGenerator
import app.bitmap.ViewMaskCache
import app.config.ViewUtils
import app.model.ViewNode
import app.registry.ComposeReflectionUtils
import app.registry.ItemRegistry
import app.registry.LazyHolder
import app.session.WebViewSessionManager
import app.view.Logger

/**
 * Maps live view hierarchy snapshots to ViewNode models.
 * Handles view graph traversal, stable id caching, session cleanup hooks, and transient fields.
 */
internal class ViewHierarchyMapper(
    val logger: Logger,
    @JvmField val viewCache: ViewMaskCache,
    val webViewManager: WebViewSessionManager,
    @JvmField val nodeCache: ItemRegistry
) {
    /**
     * Returns null and no children for invisible views. Otherwise each returned child snapshot
     * carries currentNode as its parent, so mask labels and tree links pass down on the next call.
     */
    fun buildNode(hierarchyNode: ViewSnapshotNode): Pair<ViewNode?, List<SnapshotNode>> {
        if (!ViewUtils.isVisible(hierarchyNode.view)) {
            logger.log { "View is not visible. Skipping. ${hierarchyNode.view::class.simpleName}" }
            return null to emptyList()
        }

        val parent = hierarchyNode.node
        val view = hierarchyNode.view
        val viewLocation = IntArray(2)
        val parentView = view.parent
        // Only a root view, whose parent is not a View, adds its screen position. Deeper views
        // keep {0, 0} and so report left/top relative to their parent; for example, a root at
        // screen y 63 with top 0 gets y 63.
        if (parentView !is View) {
            view.getLocationOnScreen(viewLocation)
        }

        // Used only in the WebView branch, which converts pixels to density-independent units: a
        // width of 1080 at density 2.75 becomes 392.
        val density = view.context.resources.displayMetrics.density
        val entryMap = viewCache.entryMap.value
        val key = System.identityHashCode(view)
        // Checked before getOrPut, which inserts the key, so the first sighting is still
        // detectable.
        val firstSight = key !in entryMap
        val id = entryMap.getOrPut(key) { IdGenerator.nextId() }

        // A detached view still gets a node with its id, but its entry is dropped; the shared
        // counter is set back to 10 once no entries remain.
        if (!view.isAttachedToWindow) {
            entryMap.remove(key)
            if (entryMap.isEmpty()) {
                IdGenerator.idCounter.value.set(10)
            }
        } else if (firstSight) {
            // Attached views register a listener carrying this view's key on first sight, so the
            // mapper can clean up after a detach.
            view.addOnAttachStateChangeListener(
                SessionCleanupListener(view, this, key)
            )
        }

        // Mask inheritance: an inherited "amp-mask" from the parent wins; otherwise the view's own
        // "amp-mask"/"amp-unmask" applies; otherwise the parent's mask is kept.
        val ownMask = when {
            ViewUtils.hasClass(view, "amp-mask") -> "amp-mask"
            ViewUtils.hasClass(view, "amp-unmask") -> "amp-unmask"
            else -> null
        }
        val parentMask = parent?.label
        val effectiveMask = when {
            parentMask == "amp-mask" -> "amp-mask"
            ownMask != null -> ownMask
            else -> parentMask
        }

        val currentNode = when (view) {
            is WebView -> ViewNode(
                nodeId = id,
                viewClassName = view::class.java.name,
                text = null,
                visible = ViewUtils.hasClass(view, "amp-block"),
                tagName = "iframe",
                x = (view.left / density).toInt(),
                y = (view.top / density).toInt(),
                scale = view.z,
                width = (view.width / density).toInt(),
                height = (view.height / density).toInt(),
                transform = Matrix(view.matrix),
                label = effectiveMask,
                opacity = density
            )

            else -> ViewNode(
                nodeId = id,
                viewClassName = view::class.java.name,
                text = null,
                visible = ViewUtils.hasClass(view, "amp-block"),
                tagName = "div",
                x = view.left + viewLocation[0],
                y = view.top + viewLocation[1],
                scale = view.z,
                width = view.width,
                height = view.height,
                index = view.scrollX,
                zOrder = view.scrollY,
                transform = Matrix(view.matrix),
                label = effectiveMask,
                clickable = (view as? ViewGroup)?.clipChildren ?: false
            )
        }
        // Linking happens before the early returns below, so flagged, leaf and WebView nodes still
        // appear in the parent.
        parent?.addChild(currentNode)
        if (currentNode.visible) {
            return currentNode to emptyList()
        }

        // Unmasked WebViews are handed to the WebView manager; their children are not traversed
        if (view is WebView && currentNode.label == "amp-unmask") {
            webViewManager.attachToWebView(
                webView = view,
                nodeId = currentNode.nodeId
            )
            return currentNode to emptyList()
        }

        if (view !is ViewGroup) {
            currentNode.transientProps.formatter = viewCache.resolve(
                view = view,
                hash = currentNode.nodeId,
                maskMode = currentNode.label
            )
            return currentNode to emptyList()
        }

        // A plain ColorDrawable background is recorded as a color; any other or missing background
        // falls back to a viewCache formatter.
        val backgroundColor = view
            .background
            ?.let { it as? ColorDrawable }
            ?.color
        if (backgroundColor == null) {
            currentNode.transientProps.formatter = viewCache.resolve(
                view = view,
                hash = currentNode.nodeId,
                maskMode = currentNode.label
            )
        } else {
            currentNode.backgroundColor = backgroundColor
        }

        // Compose hosts are recognized only when reflection is available, and a host whose root
        // LayoutInfo cannot be obtained is dropped by mapNotNull.
        val children = view.children.mapNotNull { child ->
            when {
                ComposeReflectionUtils.isReflectionValid &&
                        child.javaClass.name.contains("AndroidComposeView") -> {

                    // Register cleanup for node recording
                    if (!child.isAttachedToWindow) {
                        // A detached host drops the cached entry for this node's id.
                        nodeCache.entries.remove(currentNode.nodeId)
                    } else if (currentNode.nodeId !in nodeCache.entries) {
                        // Registered until the walk below caches the host's layouts, which the
                        // remover drops again on detach.
                        child.addOnAttachStateChangeListener(
                            ViewDetachRemover(child, this, currentNode)
                        )
                    }

                    (LazyHolder.rootMethod.value?.invoke(child) as? LayoutInfo)
                        ?.let { LayoutSnapshotNode(it, currentNode, currentNode.nodeId) }
                }

                else -> ViewSnapshotNode(child, currentNode)
            }
        }.toList()

        return currentNode to children
    }
}
