/*
 * A two-valued state with no data or behaviour of its own.
 */
package app.session;

public enum SnapshotState {
    WAITING_FOR_FULL_SNAPSHOT,
    PROCESSING
}
