/*
 * Immutable bundle of a node name, pixel size, density and layout direction.
 */
package app.compose

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

data class CompositionData(
    val nodeName: String,
    val width: Int,
    val height: Int,
    val density: Density,
    val layoutDirection: LayoutDirection
)
