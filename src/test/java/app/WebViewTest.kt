/*
 * Tests the bridge between a WebView's rrweb recorder and the native replay. The page script is
 * the amp-rrweb.js asset; the test calls the JavaScript interface the replay registers on the
 * WebView, under the name the script uses, with rrweb event JSON, and reads back stored events
 * with small page timestamps. The tests check that the page's full snapshot is stored as an iframe
 * under the WebView node, that page node ids are remapped, which events are dropped, and when the
 * asset is injected and the bridge added or removed.
 */
package app

import android.webkit.WebView
import android.widget.FrameLayout
import app.capture.StoreEventsFunction
import app.session.WebViewEventBridge
import app.session.WebViewSessionManager
import app.view.Logger
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WebViewTest : HostTest() {
    private val logger = RecordingLogger()
    private val replay by lazy { newReplay(logger = logger) }
    private lateinit var webView: WebView
    /**
     * Compared with what the WebView last evaluated, to tell whether a capture injected the
     * script.
     */
    private val asset by lazy { RuntimeEnvironment.getApplication().assets.open("amp-rrweb.js").reader().readText() }

    /** The name the page's script calls the bridge by. */
    private val name get() = Regex("""(\w+)\.record\(JSON\.stringify""").find(asset)!!.groupValues[1]

    /** The WebView's node id in the first full snapshot, once it is captured. */
    private fun showWebView(): Int {
        replay.sessionId // the replay starts before the activity, as in a host app
        showActivity { activity -> FrameLayout(activity).apply { addView(WebView(activity).apply { tag = "amp-unmask" }.also { webView = it }) } }
        return nodeOf(fullSnapshot(replay), WebView::class.java.name)["nodeId"].asInt
    }

    /**
     * Each string goes to the registered bridge's record as if the page had sent it; the shadow
     * returns what was added under that name.
     */
    private fun record(vararg events: String) = events.forEach { (shadowOf(webView).getJavascriptInterface(name) as WebViewEventBridge).record(it) }

    /** The stored events that came from the page (timestamps below 100) by timestamp, once [last] is stored. */
    private fun pageEvents(last: Long): List<JsonObject> {
        await { storedEvents(replay).any { it["timestamp"].asLong == last } }
        return storedEvents(replay).filter { it["timestamp"].asLong < 100 }.sortedBy { it["timestamp"].asLong }
    }

    /**
     * An rrweb full snapshot of document 1, html 2, body 3 and text node 4; TS is replaced with
     * the timestamp.
     */
    private val snapshot = """{"type":2,"timestamp":TS,"data":{"node":{"type":0,"id":1,"childNodes":[{"type":2,"tagName":"html","id":2,
        "childNodes":[{"type":2,"tagName":"body","id":3,"childNodes":[{"type":3,"textContent":"hi","id":4}]}]}]}}}"""

    /** A page node and its descendants; rrweb's text nodes have no child list. */
    private fun tree(node: JsonObject): List<JsonObject> = listOf(node) + (node["childNodes"]?.asJsonArray ?: JsonArray()).flatMap { tree(it.asJsonObject) }

    /**
     * The node tree of an event's first add, which is where a page's full snapshot is stored.
     */
    private fun ids(event: JsonObject) = tree(event["data"].asJsonObject["adds"].asJsonArray[0].asJsonObject["node"].asJsonObject)

    @Test
    fun `an amp-unmask WebView's page events are stored as an iframe under its node`() {
        val webViewId = showWebView()
        // The last script run on the WebView is the asset, so capturing its window injected it.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript == asset)
        assertTrue(asset.trimEnd().endsWith("true;"))
        record(snapshot.replace("TS", "1"))
        val data = pageEvents(1).single().also { assertEquals(3, it["type"].asInt) }["data"].asJsonObject
        assertEquals(0, data["source"].asInt)
        // The page snapshot is stored as a mutation that attaches an iframe, parented to the
        // WebView's node.
        assertTrue(data["isAttachIframe"].asBoolean)
        val add = data["adds"].asJsonArray.single().asJsonObject
        assertEquals(webViewId, add["parentId"].asInt)
        val nodes = tree(add["node"].asJsonObject)
        val rootId = nodes[0]["id"].asInt
        val ids = nodes.map { it["id"].asInt }
        // All four page ids are replaced with new, distinct ones outside the page's own 1 to 4.
        assertTrue(ids.toSet().size == 4 && ids.none { it in 1..4 })
        assertNull(nodes[0]["rootId"])
        // Every node under the page root carries the new root id, while the root itself has none.
        assertEquals(listOf(rootId, rootId, rootId), nodes.drop(1).map { it["rootId"].asInt })
    }

    @Test
    fun `page events wait for a full snapshot, Log is dropped, and every node id inside goes through the page's map`() {
        showWebView()
        // Timestamps 1 and 2 come before any full snapshot and 4 is a Log event (source 11), so
        // none of those three is stored.
        record(
            """{"type":3,"timestamp":1,"data":{"source":1,"positions":[{"x":1,"y":1,"id":4,"timeOffset":0}]}}""",
            """{"type":4,"timestamp":2,"data":{"href":"https://page.test/","width":10,"height":10}}""",
            snapshot.replace("TS", "3"),
            """{"type":3,"timestamp":4,"data":{"source":11,"level":"log","trace":[],"payload":["x"]}}""",
            """{"type":3,"timestamp":5,"data":{"source":1,"positions":[{"x":1,"y":1,"id":4,"timeOffset":0}]}}""",
            """{"type":3,"timestamp":6,"data":{"source":8,"id":3,"styleId":3,"adds":[{"rule":"p{}","index":0}]}}""",
            """{"type":3,"timestamp":7,"data":{"source":14,"ranges":[{"start":4,"startOffset":0,"end":3,"endOffset":1}]}}""",
            """{"type":3,"timestamp":8,"data":{"source":0,"adds":[{"parentId":3,"nextId":null,"node":{"type":3,"textContent":"new","id":5}}],
                "removes":[{"parentId":3,"id":4}],"texts":[],"attributes":[]}}""",
            snapshot.replace("TS", "9"),
        )
        val events = pageEvents(9)
        assertEquals(listOf(3L, 5L, 6L, 7L, 8L, 9L), events.map { it["timestamp"].asLong })
        // New ids for the page's document, html, body and text nodes 1 to 4.
        val (rootId, html, body, text) = ids(events[0]).map { it["id"].asInt }
        val data = events.map { it["data"].asJsonObject }
        // Page id 4 in the later mouse move is stored as the text node's new id.
        assertEquals(text, data[1]["positions"].asJsonArray[0].asJsonObject["id"].asInt)
        assertEquals(body, data[2]["id"].asInt)
        // The style sheet's styleId 3 is not translated as if it were node 3.
        assertTrue(data[2]["styleId"].asInt !in listOf(rootId, html, body, text))
        val range = data[3]["ranges"].asJsonArray[0].asJsonObject
        // Both range ends are node ids, so 4 becomes text and 3 becomes body.
        assertEquals(listOf(text, body), listOf(range["start"].asInt, range["end"].asInt))
        val add = data[4]["adds"].asJsonArray[0].asJsonObject
        assertEquals(body, add["parentId"].asInt)
        // A null nextId stays null or is left out.
        assertTrue(add["nextId"]?.isJsonNull ?: true)
        assertEquals(rootId, add["node"].asJsonObject["rootId"].asInt)
        assertEquals("""[{"parentId":$body,"id":$text}]""", data[4]["removes"].toString())
        // A new full snapshot (a page reload restarts rrweb's ids) gets new ids.
        assertNotEquals(rootId, ids(events[5])[0]["id"].asInt)
    }

    @Test
    fun `the asset is injected until it reports true and again on a new URL, a detach removes the bridge, and one seen before its window gets it once attached`() {
        showWebView()
        val shadow = shadowOf(webView)
        // Robolectric keeps the callback without calling it; the page's value is handed in here.
        fun injectedOnNextCapture(): Boolean {
            // Evaluating 0 first means lastEvaluatedJavascript is the asset only if the capture
            // injected it again.
            webView.evaluateJavascript("0", null)
            captureAgain(logger, webView)
            return shadow.lastEvaluatedJavascript == asset
        }
        // Reporting null keeps injection going on the next capture, while reporting true below
        // stops it.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(injectedOnNextCapture())
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(injectedOnNextCapture())
        // Loading a new URL makes the next capture inject the asset again.
        webView.loadUrl("https://page.test/next")
        assertTrue(injectedOnNextCapture())
        (webView.parent as FrameLayout).removeView(webView)
        // Removing the WebView from its parent detaches it, which takes the bridge away.
        assertNull(shadow.getJavascriptInterface(name))

        val manager = WebViewSessionManager(StoreEventsFunction(replay), Logger(null), webView.context)
        val early = WebView(webView.context)
        manager.attachToWebView(early, 1)
        // A WebView that is not yet in a window gets no bridge.
        assertNull(shadowOf(early).getJavascriptInterface(name))
        showActivity { early }
        manager.attachToWebView(early, 1)
        // Once shown in an activity and attached again, it gets the bridge.
        assertTrue(shadowOf(early).getJavascriptInterface(name) is WebViewEventBridge)
    }
}
