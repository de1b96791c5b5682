/*
 * Snapshot entry pairing a Compose LayoutInfo with its parent ViewNode and id.
 */
package app.compose

import androidx.compose.ui.layout.LayoutInfo
import app.model.ViewNode

internal class LayoutSnapshotNode(
    val layoutInfo: LayoutInfo,
    val node: ViewNode?,
    val nodeId: Int
) : SnapshotNode
