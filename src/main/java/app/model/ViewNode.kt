/*
 * Describes one captured view as a tree node with geometry, paint and text data, plus transient
 * fields for values kept only at runtime; addChild links children to their parent and to each
 * other.
 */
package app.model

import android.graphics.Matrix
import app.bitmap.ViewMaskCache
import app.text.Paint
import app.util.Clock
import app.view.Logger
import app.view.TransientProps

data class ViewNode(
    var nodeId: Int,
    var viewClassName: String,
    var viewId: String? = null,
    var viewName: String? = null,
    var visible: Boolean = false,
    val tagName: String = "div",

    val x: Int,
    val y: Int,
    val scale: Float = 0f,
    val width: Int,
    val height: Int,

    var index: Int = 0,
    var zOrder: Int = 0,
    var transform: Matrix? = null,

    var backgroundPaint: Paint? = null,
    var foregroundPaint: Paint? = null,

    var backgroundColor: Int? = null,
    var text: String? = null,
    var label: String? = null,
    val key: String? = null,

    var maxWidth: Int? = null,
    var minWidth: Int? = null,

    var childNodes: MutableList<ViewNode> = ArrayList(),
    var clickable: Boolean = false,
    var opacity: Float? = null,
    @Transient
    var transientText: String? = null,
    @Transient
    val transientProps: TransientProps = TransientProps()

) : TypedEntity(nodeId, Clock.now()) {

    /**
     * Clears minWidth, childNodes and transientProps; all other fields keep their values.
     */
    fun copy(): ViewNode {
        return copy(
            minWidth = null,
            childNodes = ArrayList(),
            transientProps = TransientProps(),
        )
    }

    /**
     * Adding A then B to parent P sets A.maxWidth and B.maxWidth to P.id, then A.minWidth to B.id.
     */
    fun addChild(child: ViewNode) {
        child.maxWidth = this.id
        // The first child has no earlier sibling to link.
        if (childNodes.isNotEmpty()) {
            childNodes.last().minWidth = child.id
        }
        childNodes.add(child)
    }

    override fun toString(): String {
        return "[$viewClassName $viewId] [xy=$x,$y] [wh=${width}x$height]"
    }

    /**
     * 解析瞬态文本
     *
     * @param viewCache 视图缓存
     * @param logger 日志记录器
     */
    internal fun resolveTransientText(
        viewCache: ViewMaskCache,
        logger: Logger
    ) {
        // With no formatter this sets transientText to null, clearing any earlier value.
        transientText = transientProps.formatter?.format(viewCache, logger)
    }
}
