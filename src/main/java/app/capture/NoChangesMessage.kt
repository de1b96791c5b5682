/*
 * Supplies a fixed log message for skipping an unchanged incremental snapshot.
 */
package app.capture

internal object NoChangesMessage : () -> String {
    override fun invoke(): String = "No changes in incremental snapshot. Skipping."
}
