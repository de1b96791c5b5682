/*
 * associateBy keys each SourceType by its value, and if two entries shared a number, the later one
 * would win.
 */
package app.registry

import app.model.SourceType

/**
 * Builds the number-to-source map that LazyHolder.sourceTypes holds.
 */
internal object SourceTypesById : () -> Map<Int, SourceType> {
    override fun invoke(): Map<Int, SourceType> = SourceType.entries.associateBy { it.value }
}
