/*
 * Attaches a mask mode to a composable through a modifier element: create builds a MaskNode that
 * holds the mode, and update copies a new mode onto an existing node.
 */
package app.registry

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

// ── Modifier.Node 實作 ─────────────────────
internal class MaskElement(internal val mode: String) : ModifierNodeElement<MaskNode>() {
    override fun create(): MaskNode = MaskNode(mode)
    override fun update(node: MaskNode) { node.mode = mode }
    override fun InspectorInfo.inspectableProperties() {
        name = "ampMask"
        value = mode
    }

    override fun toString() = "MaskElement(mode=$mode)"
    /**
     * Equal modes make the elements equal, so Compose can skip update.
     */
    override fun equals(other: Any?) = other is MaskElement && other.mode == mode
    override fun hashCode() = mode.hashCode()
}

/**
 * Marks a composable with a mask mode ("amp-mask", "amp-unmask" or "amp-block").
 */
fun Modifier.ampMask(mode: String): Modifier = then(MaskElement(mode))
