/*
 * Mutable bundle of density, layout direction, canvas and size, each of which can be reassigned in
 * place.
 */
package app.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal data class DrawParams(
    var density: Density,
    var layoutDirection: LayoutDirection,
    var canvas: Canvas,
    var size: Size
)
