package app.capture

import app.compose.ViewHierarchyMapper

/**
 * Each invoke builds a new mapper that shares the builder's cache and change detector.
 */
internal class FullSnapshotEventFactory(
    private val state: SnapshotNodeBuilder
) : () -> ViewHierarchyMapper {
    override fun invoke(): ViewHierarchyMapper = ViewHierarchyMapper(
        state.logger,
        state.viewCache,
        state.webViewManager,
        state.changeDetector
    )
}
