/*
 * Snapshot entry pairing an Android View with its parent ViewNode.
 */
package app.compose

import android.view.View
import app.model.ViewNode

internal class ViewSnapshotNode(
    val view: View,
    val node: ViewNode?
) : SnapshotNode
