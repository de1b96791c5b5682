/*
 * Implements DrawTransform by changing the DrawContext in place. Each call moves, clips or
 * reshapes its canvas at once, and inset also shrinks the stored size. Nothing here saves or
 * restores, so the effects last until the caller restores the canvas and size itself.
 */
package app.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.graphics.drawscope.DrawTransform

/**
 * Applies a draw scope's transforms to its context's canvas and size.
 */
internal class DrawTransformImpl(private val drawContext: DrawContext) : DrawTransform {
    override val size: Size
        get() = drawContext.size

    /**
     * Moves the origin to the inset corner and shrinks the size by both margins. For example, a
     * size of 100 by 50 with inset(10, 5, 20, 5) draws from (10, 5) at a size of 70 by 40.
     */
    override fun inset(left: Float, top: Float, right: Float, bottom: Float) {
        drawContext.canvas.translate(left, top)
        drawContext.size = Size(size.width - (left + right), size.height - (top + bottom))
    }

    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: ClipOp) {
        drawContext.canvas.clipRect(left, top, right, bottom, clipOp)
    }

    override fun clipPath(path: Path, clipOp: ClipOp) {
        drawContext.canvas.clipPath(path, clipOp)
    }

    override fun translate(left: Float, top: Float) {
        drawContext.canvas.translate(left, top)
    }

    /**
     * Moving to the pivot, rotating and moving back turns the drawing about the pivot instead of
     * the canvas origin. Dropping either translate would swing content around the origin.
     */
    override fun rotate(degrees: Float, pivot: Offset) {
        drawContext.canvas.translate(pivot.x, pivot.y)
        drawContext.canvas.rotate(degrees)
        drawContext.canvas.translate(-pivot.x, -pivot.y)
    }

    /**
     * Uses the same pivot steps as rotate. scale(2, 2) about (50, 50) keeps that point fixed,
     * while a point at (60, 50) lands at (70, 50).
     */
    override fun scale(scaleX: Float, scaleY: Float, pivot: Offset) {
        drawContext.canvas.translate(pivot.x, pivot.y)
        drawContext.canvas.scale(scaleX, scaleY)
        drawContext.canvas.translate(-pivot.x, -pivot.y)
    }

    override fun transform(matrix: Matrix) {
        drawContext.canvas.concat(matrix)
    }
}
