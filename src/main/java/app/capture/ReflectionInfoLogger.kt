/*
 * Builds and logs a diagnostic report of the Compose reflection handles resolved by
 * ComposeReflectionUtils, plus how long reading them took. Nothing is logged when
 * isReflectionValid is false.
 */
package app.capture

import app.registry.ComposeReflectionUtils
import com.amplitude.android.sessionreplay.SessionReplay
import kotlin.time.TimeSource

internal class ReflectionInfoLogger(private val sessionReplay: SessionReplay) {
    fun logInfo() {
        // When reflection is invalid, none of the getters below are called.
        if (ComposeReflectionUtils.isReflectionValid) {
            val info = buildString {
                // The monotonic mark starts before the first getter, so the reported elapsed time
                // covers every getter call below but not the logging.
                val mark = TimeSource.Monotonic.markNow()
                appendLine("Reflection utils")
                appendLine("Root Owner class: ${ComposeReflectionUtils.getRootCoordinatesClass()}")
                appendLine("getRoot Method: ${ComposeReflectionUtils.getGetRootMethod()}")
                appendLine("LayoutNode class: ${ComposeReflectionUtils.getLayoutNodeClass()}")
                appendLine("ComposeCanvas class: ${ComposeReflectionUtils.getCanvasClass()}")
                appendLine("LayoutNode children Field: ${ComposeReflectionUtils.getLayoutNodeChildrenField()}")
                appendLine("LayoutNode children Method: ${ComposeReflectionUtils.getLayoutNodeChildrenMethod()}")
                appendLine("LayoutNode measure policy: ${ComposeReflectionUtils.getLayoutNodeMeasurePolicy()}")
                appendLine("NodeChain class: ${ComposeReflectionUtils.getNodeChainClass()}")
                appendLine("NodeChain head field: ${ComposeReflectionUtils.getNodeChainHeadField()}")
                appendLine("LayoutNode nodes field: ${ComposeReflectionUtils.getNodesField()}")
                appendLine("Node chain current field: ${ComposeReflectionUtils.getNodeChainCurrentField()}")
                appendLine("Modifier.Node child field: ${ComposeReflectionUtils.getModifierNodeChildField()}")
                appendLine("Modifier.Node kindSet field: ${ComposeReflectionUtils.getModifierNodeKindSetField()}")
                appendLine("BackwardsCompatNode class: ${ComposeReflectionUtils.getBackwardsCompatNodeClass()}")
                // Uses append rather than appendLine; the appendLine after measuring ends this
                // line, keeping that newline out of the measured span.
                append("BackwardsCompatNode.Element field: ${ComposeReflectionUtils.getBackwardsCompatElementField()}")
                val elapsed = mark.elapsedNow()
                appendLine()
                append("Reflection utils time: $elapsed")
            }
            // The report is built eagerly before this call; the lambda only hands over the
            // finished string.
            sessionReplay.sessionReplayLogger.log { info }
        }
    }
}
