/*
 * Each source carries its rrweb number in value. byId hands back one map, held in LazyHolder and
 * built by SourceTypesById from entries, so lookups do not scan the enum. A number with no source
 * gives null from that map.
 */
package app.model

import app.registry.LazyHolder

/**
 * rrweb's incremental snapshot sources, with the numbers rrweb gives them.
 */
enum class SourceType(val value: Int) {
    Mutation(0),
    MouseMove(1),
    MouseInteraction(2),
    Scroll(3),
    ViewportResize(4),
    Input(5),
    TouchMove(6),
    MediaInteraction(7),
    StyleSheetRule(8),
    CanvasMutation(9),
    Font(10),
    Log(11),
    Drag(12),
    StyleDeclaration(13),
    Selection(14);

    companion object {
        /**
         * Every source by its number, built once.
         */
        fun byId(): Map<Int, SourceType> = LazyHolder.sourceTypes.value
    }
}
