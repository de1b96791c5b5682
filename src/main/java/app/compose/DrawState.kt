/*
 * Lets a captured Compose draw modifier run its ordinary draw code against the canvas, size,
 * density and layout direction held in one DrawParams. Drawing calls go by delegation to a
 * CanvasDrawScope, which the init block points at those values. Density and font scale are
 * answered from params.density, and drawContext is a separate DrawContextImpl built over this
 * object.
 */
package app.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.LayoutDirection

/**
 * The scope a captured draw modifier draws in: its draw calls go to Compose's own CanvasDrawScope
 * on the params' canvas. drawContent draws nothing, since children are captured as nodes of their
 * own.
 */
internal class DrawState(
    val params: DrawParams,
    private val scope: CanvasDrawScope = CanvasDrawScope(),
) : ContentDrawScope, DrawScope by scope {
    /**
     * Uses scope.drawContext, not this class's drawContext, which is only initialised after this
     * block runs. Without these assignments, the delegated draw calls would not reach
     * params.canvas.
     */
    init {
        scope.drawContext.also {
            it.canvas = params.canvas
            it.size = params.size
            it.density = params.density
            it.layoutDirection = params.layoutDirection
        }
    }

    override val drawContext: DrawContext = DrawContextImpl(this)
    override val size: Size
        get() = drawContext.size
    override val layoutDirection: LayoutDirection
        get() = params.layoutDirection
    override val density: Float
        get() = params.density.density
    override val fontScale: Float
        get() = params.density.fontScale

    override fun drawContent() {}
}
