/*
 * Holds one touch in rrweb's shape. type takes TOUCH_START or TOUCH_END, and source takes a
 * SourceType number such as MouseInteraction's 2.
 */
package app.model

/**
 * rrweb's mouse interaction data: source MouseInteraction, the interaction type (TouchStart 7,
 * TouchEnd 9), the id of the node under the touch and the touch position.
 */
data class MouseInteractionData(
    val source: Int,
    val type: Int,
    val id: Int,
    val x: Int,
    val y: Int,
) {
    companion object {
        const val TOUCH_START = 7
        const val TOUCH_END = 9
    }
}
