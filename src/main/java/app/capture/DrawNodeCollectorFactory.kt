/*
 * Supplies DrawNodeCollector instances built from one SnapshotNodeBuilder's logger, view cache and
 * node cache, so every collector it makes reads and fills the same caches.
 */
package app.capture

import app.compose.DrawNodeCollector

/**
 * Each invoke returns a new collector that shares the builder's view cache.
 */
internal class DrawNodeCollectorFactory(private val state: SnapshotNodeBuilder) :
    () -> DrawNodeCollector {
    override fun invoke(): DrawNodeCollector = DrawNodeCollector(
        state.logger,
        state.viewCache,
        state.nodeCache
    )
}
