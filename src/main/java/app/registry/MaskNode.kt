/*
 * A modifier node that keeps the current mask mode; the mode is mutable so update can change it.
 */
package app.registry

import androidx.compose.ui.Modifier

internal class MaskNode(var mode: String) : Modifier.Node()
