/*
 * Implements Compose's DrawContext by sending every read and write of canvas, size, layout
 * direction and density through to holder.params. A change made through this context therefore
 * shows in those params, and the reverse is also true.
 */
package app.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.graphics.drawscope.DrawTransform
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class DrawContextImpl(
    private val holder: DrawState,
) : DrawContext {

    override var canvas: Canvas
        get() = holder.params.canvas
        set(value) {
            holder.params.canvas = value
        }

    override var size: Size
        get() = holder.params.size
        set(value) {
            holder.params.size = value
        }

    /**
     * Created once during construction, with this context passed in, and returned by every read of
     * transform.
     */
    private val drawTransform: DrawTransformImpl = DrawTransformFactory.createTransform(this)
    override val transform: DrawTransform
        get() = drawTransform

    override var layoutDirection: LayoutDirection
        get() = holder.params.layoutDirection
        set(value) {
            holder.params.layoutDirection = value
        }
    override var density: Density
        get() = holder.params.density
        set(value) {
            holder.params.density = value
        }
}
