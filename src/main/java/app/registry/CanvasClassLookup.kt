/*
 * Returns the Compose graphics Canvas class, or null if resolving it throws.
 */
package app.registry

import androidx.compose.ui.graphics.Canvas

internal object CanvasClassLookup : () -> Class<*>? {
    override fun invoke(): Class<*>? =
        runCatching { Canvas::class.java }.getOrNull()
}
