/*
 * Turns rrweb events posted by a WebView's injected script into native replay events, renumbering
 * browser node and style ids through maps in the shared SnapshotBuffer so they take ids from
 * IdGenerator. A full snapshot clears those maps, renumbers the DOM tree, stamps its root id and
 * re-emits it as a mutation that adds the tree under the native node nodeId. It also sets the
 * state to PROCESSING. Incremental events are forwarded only after that, each source type getting
 * its id-bearing fields remapped through the same maps. Every other event, and every log event, is
 * dropped.
 */
package app.session

import android.webkit.JavascriptInterface
import app.bitmap.IdGenerator
import app.model.EventType
import app.model.NodeType
import app.model.ReplayEvent
import app.model.SourceType
import com.amplitude.android.internal.webview.WebViewCallbackListener
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * [JavascriptInterface] bridge exposed to [WebView] instances during
 * Hybrid (WebView) session replay. The injected JavaScript calls
 * [record] whenever the embedded `amp-rrweb.js` captures a DOM event,
 * which this class translates into a [ReplayEvent] and forwards to the
 * provided [storeEvent].
 */
internal class WebViewEventBridge(
    private val webViewData: SnapshotBuffer,
    private val storeEvent: (ReplayEvent) -> Unit,
) {
    /**
     * serializeNulls only changes what Gson writes; this instance is used only to parse incoming
     * events.
     */
    private val gson = GsonBuilder().serializeNulls().create()
    /**
     * Recursively stamps [rootId] on [node] and its descendants that don't
     * already carry one. Nodes of type [NodeType.Document] are skipped.
     */
    private fun setRootIds(
        node: JsonObject,
        rootId: Int,
    ) {
        // Only typed, non-Document nodes without a rootId are stamped, so an existing rootId is
        // kept; a Document node still has its children visited.
        if (node.has("type") && node["type"].asInt != NodeType.Document.value && !node.has("rootId")) {
            node.addProperty("rootId", rootId)
        }
        // Each child must be a JSON object, or asJsonObject throws.
        if (node.has("childNodes") && node["childNodes"] is JsonArray) {
            val childrenArray = node.getAsJsonArray("childNodes")
            for (i in 0 until childrenArray.size()) {
                setRootIds(childrenArray[i].asJsonObject, rootId)
            }
        }
    }

    /**
     * Translate the captured value at each of [ids] inside [json]
     * to a stable identity from [idSet] — allocating a fresh id via
     * [IdGenerator] the first time a source value is seen. JSON null
     * leaves are passed through unchanged.
     */
    private fun remapIds(
        json: JsonObject,
        ids: List<String>,
        idSet: MutableMap<Int, Int>,
    ) {
        for (id in ids) {
            // Missing fields and JSON nulls are skipped, so optional links such as a null nextId
            // stay null.
            if (json.has(id) && !json[id].isJsonNull) {
                val oldId = json[id].getAsNumber().toInt()
                // getOrPut keeps the mapping stable while the map lives: if browser id 5 first
                // becomes 1001, every later 5 also becomes 1001, until a full snapshot clears the
                // map.
                val newId = idSet.getOrPut(oldId) { IdGenerator.nextId() }
                json.addProperty(id, newId)
            }
        }
    }

    /** Convenience: forwards fields to [remapIds] using the bridge's long-lived [webViewData] id map. */
    fun remapFields(
        json: JsonObject,
        fields: List<String>,
    ) {
        // Node ids share one map across all events of this WebView, so ids in later mutations
        // resolve to the same numbers as in the snapshot.
        remapIds(json, fields, webViewData.nodeIds)
    }

    /**
     * Recursively rewrites every `id` / `rootId` in the subtree through
     * [remapFields].
     */
    fun normalizeNodeIds(node: JsonObject) {
        // id and rootId go through the same map, so a rootId ends up equal to the remapped id of
        // the node it names.
        remapFields(node, listOf("id", "rootId"))
        if (node.has("childNodes")) {
            val childNodes = node.getAsJsonArray("childNodes")
            for (i in 0 until childNodes.size()) {
                normalizeNodeIds(childNodes[i].asJsonObject)
            }
        }
    }

    /**
     * Called from JavaScript via `webView.addJavascriptInterface(this, "AmplitudeNativeSessionReplay")`.
     * Deserializes the browser event from JSON, remaps its node ids and forwards the resulting
     * [ReplayEvent] via [storeEvent]. Events that are not handled are dropped.
     */
    @JavascriptInterface
    fun record(event: String) {
        // An empty string makes Gson return null, which !! turns into a NullPointerException;
        // malformed JSON throws from fromJson.
        val browserEvent = gson.fromJson(event, WebViewCallbackListener.BrowserEvent::class.java)!!
        val finalEvent =
            when {
                browserEvent.type == EventType.FullSnapshot.value -> {
                    // The maps are cleared before renumbering, so ids from the previous page never
                    // map into the new tree.
                    webViewData.nodeIds.clear()
                    webViewData.styleIds.clear()
                    webViewData.rootId = -1

                    val nodeObj = browserEvent.data.getAsJsonObject("node")

                    // First pass: remap all ids through the node id map
                    normalizeNodeIds(nodeObj)

                    // Read the remapped rootId
                    val rootId = nodeObj["id"].asInt

                    // The remapped id of the top node becomes the root id that later added nodes
                    // are stamped with.
                    webViewData.rootId = rootId

                    // Stamp the root id on the subtree
                    setRootIds(nodeObj, rootId)

                    // The tree is wrapped as one rrweb mutation add whose parentId is the native
                    // node id, grafting the web DOM under the WebView's node in the replay tree.
                    val node = JsonObject()
                    node.addProperty("parentId", webViewData.nodeId)
                    node.add("node", nodeObj)

                    val mutationData =
                        JsonObject().apply {
                            addProperty("source", SourceType.Mutation.value)
                            add(
                                "adds",
                                JsonArray().apply { add(node) },
                            )
                            add("removes", JsonArray())
                            add("texts", JsonArray())
                            add("attributes", JsonArray())
                            addProperty("isAttachIframe", true)
                        }

                    // The state switches to PROCESSING only after the event is built, which lets
                    // the incremental events that follow through.
                    ReplayEvent(
                        EventType.IncrementalSnapshot.value,
                        browserEvent.timestamp,
                        mutationData,
                        -1L,
                    ).also { webViewData.state = SnapshotState.PROCESSING }
                }

                // Incremental events that arrive before any full snapshot fail this test and fall
                // to else, so they are dropped.
                browserEvent.type == EventType.IncrementalSnapshot.value && webViewData.state == SnapshotState.PROCESSING -> {
                    // An unknown source id gives null, which matches no case and reaches the final
                    // else, where the event is forwarded unchanged.
                    when (SourceType.byId()[browserEvent.data["source"].asInt]) {
                        SourceType.Mutation -> {
                            val adds = browserEvent.data.getAsJsonArray("adds")
                            val removes = browserEvent.data.getAsJsonArray("removes")
                            val attributes = browserEvent.data.getAsJsonArray("attributes")
                            val texts = browserEvent.data.getAsJsonArray("texts")

                            // Parent and sibling links are remapped first; the added subtree is
                            // then renumbered and stamped with the stored root id, and ids seen
                            // for the first time get fresh values.
                            for (add in adds) {
                                remapFields(add.asJsonObject, listOf("parentId", "nextId", "previousId"))
                                add.asJsonObject["node"].asJsonObject.let {
                                    normalizeNodeIds(it)
                                    setRootIds(it, webViewData.rootId)
                                }
                            }

                            // Removed ids keep their map entries, so a later re-add of the same
                            // browser id reuses the same number.
                            for (remove in removes) {
                                remapFields(remove.asJsonObject, listOf("parentId", "id"))
                            }

                            for (attr in attributes) {
                                remapFields(attr.asJsonObject, listOf("id"))
                            }

                            for (text in texts) {
                                remapFields(text.asJsonObject, listOf("id"))
                            }

                            ReplayEvent(
                                EventType.IncrementalSnapshot.value,
                                browserEvent.timestamp,
                                browserEvent.data,
                                -1L,
                            )
                        }
                        SourceType.MouseMove,
                        SourceType.TouchMove,
                        SourceType.Drag,
                        -> {
                            // Every sampled position carries its own node id.
                            for (position in browserEvent.data.getAsJsonArray("positions")) {
                                remapFields(position.asJsonObject, listOf("id"))
                            }

                            ReplayEvent(
                                EventType.IncrementalSnapshot.value,
                                browserEvent.timestamp,
                                browserEvent.data,
                                -1L,
                            )
                        }
                        // Log events are never forwarded.
                        SourceType.Log -> null
                        SourceType.MouseInteraction,
                        SourceType.Scroll,
                        SourceType.Input,
                        SourceType.MediaInteraction,
                        SourceType.CanvasMutation,
                        -> {
                            // These sources carry a single top-level node id.
                            remapFields(browserEvent.data, listOf("id"))

                            ReplayEvent(
                                EventType.IncrementalSnapshot.value,
                                browserEvent.timestamp,
                                browserEvent.data,
                                -1L,
                            )
                        }
                        SourceType.StyleSheetRule,
                        SourceType.StyleDeclaration,
                        -> {
                            remapFields(browserEvent.data, listOf("id"))
                            // styleId uses its own map, so style id 3 and node id 3 get different
                            // new ids.
                            remapIds(browserEvent.data, listOf("styleId"), webViewData.styleIds)
                            ReplayEvent(
                                EventType.IncrementalSnapshot.value,
                                browserEvent.timestamp,
                                browserEvent.data,
                                -1L,
                            )
                        }
                        // A resize carries no node ids and passes through unchanged.
                        SourceType.ViewportResize -> {
                            ReplayEvent(
                                EventType.IncrementalSnapshot.value,
                                browserEvent.timestamp,
                                browserEvent.data,
                                -1L,
                            )
                        }
                        SourceType.Selection -> {
                            // A range's start and end are node ids.
                            for (range in browserEvent.data.getAsJsonArray("ranges")) {
                                remapFields(range.asJsonObject, listOf("start", "end"))
                            }

                            ReplayEvent(
                                EventType.IncrementalSnapshot.value,
                                browserEvent.timestamp,
                                browserEvent.data,
                                -1L,
                            )
                        }
                        else -> {
                            // The event keeps its original type and data.
                            ReplayEvent(
                                browserEvent.type,
                                browserEvent.timestamp,
                                browserEvent.data,
                                -1L,
                            )
                        }
                    }
                }

                else -> null
            }

        // A null result means the event was dropped, so storeEvent is not called.
        finalEvent?.let { storeEvent.invoke(it) }
    }
}
