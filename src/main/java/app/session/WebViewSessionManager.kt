/*
 * Injects the bundled rrweb script into WebViews and routes their events into storeEvents, using
 * one WebViewEventBridge and one SnapshotBuffer per WebView. attachToWebView may be called
 * repeatedly. It creates the state on first attach, resets it when the URL changes, and re-runs
 * the script until the script reports a full snapshot.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import app.capture.StoreEventsFunction
import app.model.ReplayEvent
import app.view.Logger

/**
 * Manages per-WebView event interception for hybrid session replay.
 * Injects the bundled `amp-rrweb.js` into each registered [WebView]
 * and collects rrweb events through the [JavascriptInterface] bridge.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
internal class WebViewSessionManager(
    private val storeEvents: StoreEventsFunction,
    private val logger: Logger,
    context: Context,
) {
    /** The raw JavaScript source, loaded once and reused across all WebViews. */
    private val scriptSource: String by lazy {
        // Lazy, so the asset is read on the first injection; a missing asset throws at that point.
        context.assets.open("amp-rrweb.js")
            .bufferedReader()
            .use { it.readText() }
    }

    /** Per-WebView replay state, keyed by the WebView's identity hash code. */
    private val dataByWebView = mutableMapOf<Int, SnapshotBuffer>()

    private fun storeEvent(event: ReplayEvent) {
        // Each event is stored as a one-element batch.
        storeEvents(listOf(event))
    }

    /**
     * Completion handler for [WebView.evaluateJavascript]. Sets
     * [SnapshotBuffer.fullSnapshotTaken] only when the injected bundle
     * reports `true`.
     */
    private fun onScriptResult(
        webViewData: SnapshotBuffer,
        result: String?,
    ) {
        logger.info { "[WebView] Injected rrweb script into WebView: $result" }
        // evaluateJavascript gives the JSON form of the script's value, so only a boolean true
        // matches; any other value, or null, leaves the flag false and the next attach injects
        // again.
        if (result == "true") {
            webViewData.fullSnapshotTaken = true
        }
    }

    /**
     * Attaches session replay inline to a WebView.
     */
    fun attachToWebView(
        webView: WebView,
        nodeId: Int,
    ) {
        // The key is the identity hash, so state follows the WebView instance and not its equals.
        val key = System.identityHashCode(webView)
        val webViewData =
            dataByWebView[key] ?: run {
                val webViewData = SnapshotBuffer(nodeId)
                val bridge = WebViewEventBridge(webViewData, ::storeEvent)
                webView.settings.javaScriptEnabled = true
                webView.addJavascriptInterface(bridge, "AmplitudeNativeSessionReplay")

                // A WebView not yet attached keeps no entry, so its next attach adds the bridge again.
                if (!webView.isAttachedToWindow) {
                    webView.removeJavascriptInterface("AmplitudeNativeSessionReplay")
                } else {
                    webView.addOnAttachStateChangeListener(
                        WebViewCleanupListener(webView, webView),
                    )
                    // State is kept only for an attached WebView, which is why later calls reuse
                    // this bridge instead of adding another.
                    dataByWebView[key] = webViewData
                }
                webViewData
            }

        // Re-inject the script when the WebView's URL changes.
        if (webViewData.url != webView.url) {
            webViewData.url = webView.url
            // A new URL means a new page, so the script must run again to take a fresh full
            // snapshot.
            webViewData.fullSnapshotTaken = false
        }

        if (!webViewData.fullSnapshotTaken) {
            logger.info { "[WebView] Going to inject rrweb" }
            // The script runs asynchronously; the flag is set only when the result callback
            // arrives, so an attach before then injects again.
            webView.evaluateJavascript(scriptSource) { result ->
                onScriptResult(webViewData, result)
            }
        }
    }
}
