package app.compose

/**
 * An item still to visit in a snapshot: a native view or a Compose layout.
 */
internal sealed interface SnapshotNode
