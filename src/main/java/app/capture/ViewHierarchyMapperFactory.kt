/*
 * Supplies ViewHierarchyMapper instances wired to one SnapshotNodeBuilder's logger and WebView
 * manager, so mappers made for separate captures work through the same shared state.
 */
package app.capture

import app.compose.ViewHierarchyMapper

/**
 * Each invoke builds a new mapper that shares the builder's view cache and node cache.
 */
internal class ViewHierarchyMapperFactory(
    private val state: SnapshotNodeBuilder
) : () -> ViewHierarchyMapper {
    override fun invoke(): ViewHierarchyMapper = ViewHierarchyMapper(
        state.logger,
        state.viewCache,
        state.webViewManager,
        state.nodeCache
    )
}
