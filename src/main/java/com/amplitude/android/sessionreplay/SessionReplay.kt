/*
 * Wires capture, storage and upload together. Root views reported by Curtains are tracked through
 * their phone windows, and their draws and layouts send captureTop to the debouncer while touches
 * go to onTouch. A capture walks the top window into a ViewNode tree and compares it with
 * tracker.lastTree: a new root id yields meta and full snapshot events, otherwise one mutation
 * event. Every event list goes through storeEventsForSessionInBackgroundQueue, which stores and
 * then uploads on one background thread. Low memory or a config with capture off sets optOut,
 * which stops capture.
 */
package com.amplitude.android.sessionreplay

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import app.bitmap.ViewMaskCache
import app.capture.AttachViewLambda
import app.capture.CaptureConfigOptOutMessage
import app.capture.ConfigChangedHandlerRef
import app.capture.EventPacker
import app.capture.EventToJsonFunction
import app.capture.EventUploader
import app.capture.LowMemoryMessage
import app.capture.LowMemoryOptOutMessage
import app.capture.MetaEventMessage
import app.capture.NoChangesMessage
import app.capture.PackEventFunction
import app.capture.ProcessingLatencyMessage
import app.capture.RecaptureSnapshotCoroutine
import app.capture.ReflectionInfoLogger
import app.capture.ReplayStorage
import app.capture.Sampler
import app.capture.SkippedLatencyMessage
import app.capture.SnapshotNodeBuilder
import app.capture.StoreEventsFunction
import app.compose.SnapshotNode
import app.compose.ViewSnapshotNode
import app.model.EventType
import app.model.MetaEvent
import app.model.MouseInteractionData
import app.model.MouseInteractionEvent
import app.model.ParentedNode
import app.model.ReplayEvent
import app.model.SourceType
import app.model.ViewNode
import app.network.BandwidthThrottler
import app.network.SessionReplayServer
import app.session.WebViewSessionManager
import app.view.Logger
import app.view.UploadContext
import com.amplitude.android.sessionreplay.config.SessionReplayConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonSerializer
import com.google.gson.ToNumberPolicy
import curtains.Curtains
import curtains.OnRootViewsChangedListener
import curtains.OnTouchEventListener
import curtains.onDecorViewReady
import curtains.phoneWindow
import curtains.touchEventInterceptors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import viewtracking.Debouncer
import viewtracking.ViewAttachTracker
import viewtracking.ViewListeners
import java.util.concurrent.Executors

/**
 * The library's start: once created, every window of the app is tracked and the one on top is
 * recorded as rrweb events, which are stored and uploaded to the server of [serverZone].
 */
class SessionReplay(
    val context: Context,
    val apiKey: String,
    val deviceId: String?,
    sessionId: Long,
    val sampleRate: Double,
    val serverZone: ServerZone,
    val internalOptions: InternalOptions,
    config: SessionReplayConfig,
    val logger: HostLogger?,
) {
    val library = "session-replay-android/1.0.0"
    /**
     * Both Gson instances come from separate builders with the same number policy and Matrix
     * serializer; only prettyGson adds indentation.
     */
    val gson: Gson = gsonBuilder().create()
    val prettyGson: Gson = gsonBuilder().setPrettyPrinting().create()
    val sessionReplayLogger = Logger(logger)
    val sampler = Sampler(sampleRate)
    val storage = ReplayStorage(this, context, sessionReplayLogger)
    val bandwidthThrottler = BandwidthThrottler(storage, internalOptions.dailyUploadBytes)
    internal val sessionReplayServer = SessionReplayServer(gson, PackEventFunction(EventPacker(gson)))
    /**
     * Set by low memory or by a config with capture off; nothing in this class sets it back to
     * false.
     */
    var optOut = false

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; work launched without a
     * dispatcher runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val background = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val uploader = EventUploader(this, storage, UploadContext(scope, background), sessionReplayLogger, bandwidthThrottler)
    internal val viewMaskCache = ViewMaskCache(config.privacyConfig, sessionReplayLogger)
    private val snapshotNodeBuilder = SnapshotNodeBuilder(
        sessionReplayLogger,
        viewMaskCache,
        WebViewSessionManager(StoreEventsFunction(this), sessionReplayLogger, context),
    )
    internal val tracker = ViewAttachTracker()
    private val debouncer = Debouncer(scope, sessionReplayLogger)
    private val eventToJsonFunction = EventToJsonFunction(this)
    private val configChangedHandler = ConfigChangedHandlerRef(this)

    /** Every window's draws and layouts capture the window on top, the last one tracked. */
    private val captureTop = { tracker.views.lastOrNull()?.let(::capture); Unit }

    /**
     * The field is replaced before the handler runs, so anything it reads through config or
     * captureEnabled already sees the new value.
     */
    var config: SessionReplayConfig = config
        set(value) {
            val oldConfig = field
            field = value
            configChangedHandler(oldConfig, value)
        }

    val captureEnabled: Boolean
        get() = config.captureEnabled

    /** A new session id starts the recording again from an empty storage and a full snapshot. */
    var sessionId: Long = sessionId
        set(value) {
            field = value
            // Clearing lastTree makes the next capture's previous null, so the root id check picks
            // a full snapshot.
            tracker.lastTree = null
            scope.launch(background, block = RecaptureSnapshotCoroutine(this))
        }

    private val memoryCallbacks = object : ComponentCallbacks2 {
        @Suppress("DEPRECATION")
        override fun onTrimMemory(level: Int) {
            if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) onLowMemory()
        }

        @Deprecated("Still called by the platform on low memory")
        override fun onLowMemory() {
            sessionReplayLogger.log(LowMemoryMessage)
            // Drops the view, render and node caches, then sets optOut, so every later capture
            // returns at once.
            viewMaskCache.viewCache.evictAll()
            viewMaskCache.renderCache.clear()
            snapshotNodeBuilder.nodeCache.entries.clear()
            sessionReplayLogger.log(LowMemoryOptOutMessage(this@SessionReplay))
            optOut = true
        }

        override fun onConfigurationChanged(newConfig: Configuration) {}
    }

    private val rootViewsListener = object : OnRootViewsChangedListener {
        override fun onRootViewsChanged(view: View, added: Boolean) {
            if (added) {
                // Windowless roots are skipped; for a phone window, attaching waits until its
                // decor view is ready.
                view.phoneWindow?.let { window -> window.onDecorViewReady(AttachViewLambda(this@SessionReplay, window)) }
            } else {
                tracker.untrackView(view)
                // Ids start again once every view has detached, so the next root may reuse the last root's id.
                tracker.lastTree = null
            }
        }
    }

    init {
        ReflectionInfoLogger(this).logInfo()
        context.registerComponentCallbacks(memoryCallbacks)
        // Listening starts before existing roots are replayed, so a root may be reported twice;
        // attachToView returns early for a view already tracked.
        Curtains.onRootViewsChangedListeners += rootViewsListener
        Curtains.rootViews.forEach { rootViewsListener.onRootViewsChanged(it, true) }
    }

    /**
     * Tracks the window whose decor view this is: its draws and layouts capture the window on
     * top, its touches are stored.
     */
    fun attachToView(view: View, window: Window) {
        if (tracker.listenersByView.containsKey(view)) return
        val listeners = ViewListeners(
            ViewTreeObserver.OnPreDrawListener { debouncer.send(captureTop); true },
            ViewTreeObserver.OnGlobalLayoutListener { debouncer.send(captureTop) },
            object : OnTouchEventListener {
                override fun onTouchEvent(motionEvent: MotionEvent) = onTouch(motionEvent)
            },
            window,
        )
        view.viewTreeObserver.addOnPreDrawListener(listeners.drawListener)
        view.viewTreeObserver.addOnGlobalLayoutListener(listeners.layoutListener)
        window.touchEventInterceptors += listeners.touchListener
        tracker.views += view
        tracker.listenersByView[view] = listeners
    }

    fun onConfigChangedHandler(oldConfig: SessionReplayConfig, newConfig: SessionReplayConfig) {
        viewMaskCache.privacyConfig = newConfig.privacyConfig
        if (!newConfig.captureEnabled) {
            sessionReplayLogger.log(CaptureConfigOptOutMessage(this))
            optOut = true
        }
    }

    fun eventToJson(event: ReplayEvent): String = gson.toJson(event)

    /**
     * getValue throws NoSuchElementException when serverUrls has no entry for the zone.
     */
    fun getServerUrl(serverZone: ServerZone): String = internalOptions.serverUrls.getValue(serverZone)

    /** Forgets the last tree captured and records the window on top as a full snapshot. */
    suspend fun recaptureFullSnapshot() = withContext(Dispatchers.Main) {
        tracker.lastTree = null
        captureTop()
    }

    /** Stores the events as one data block of this session, then uploads the stored blocks. */
    fun storeEventsForSessionInBackgroundQueue(events: List<ReplayEvent>) {
        // Read on the caller's thread, so the events land under the session current when queued,
        // even if sessionId changes before the job runs.
        val sessionId = sessionId
        scope.launch(background) {
            // On a storage failure the error is logged, the upload is skipped and these events are
            // dropped.
            try {
                storage.storeEvents(sessionId, events.map(eventToJsonFunction))
            } catch (t: Throwable) {
                sessionReplayLogger.log(t) { "Error storing events: ${t.message}" }
                return@launch
            }
            uploader.uploadStoredBlocks()
        }
    }

    private fun capture(root: View) {
        if (optOut || !captureEnabled) return
        val start = System.currentTimeMillis()
        try {
            val deque = ArrayDeque<SnapshotNode>().apply { add(ViewSnapshotNode(root, null)) }
            val nodes = ArrayList<ViewNode>()
            // The loop runs until buildNode has emptied the deque, collecting each node it
            // returns; the first one is the root.
            while (deque.isNotEmpty()) snapshotNodeBuilder.buildNode(deque)?.let { nodes += it }
            val tree = nodes.firstOrNull() ?: return
            // Each node's text is resolved through the mask cache and copied into text before
            // timing ends, so it counts toward the latency.
            for (node in nodes) {
                node.resolveTransientText(viewMaskCache, sessionReplayLogger)
                node.text = node.transientText
            }
            val latency = System.currentTimeMillis() - start
            Diagnostics.captured(latency)
            sessionReplayLogger.log(ProcessingLatencyMessage(latency))
            // At 620 ms, say, the capture is counted but not stored, and lastTree stays the older
            // tree the next capture diffs against.
            if (latency > 500) {
                sessionReplayLogger.log(SkippedLatencyMessage(latency))
                return
            }
            val previous = tracker.lastTree
            tracker.lastTree = tree
            // A null previous or a new root id gives a full snapshot: after a session change, null
            // differs from any id; otherwise the trees are diffed.
            val events = if (previous?.nodeId != tree.nodeId) fullSnapshot(root, tree, start) else mutation(previous, tree, start)
            events?.let(::storeEventsForSessionInBackgroundQueue)
        } catch (t: Throwable) {
            Diagnostics.failed("Capture error: $t")
            sessionReplayLogger.log(t) { "Error capturing snapshot: ${t.message}" }
        }
    }

    private fun fullSnapshot(root: View, tree: ViewNode, timestamp: Long): List<ReplayEvent> {
        val title = (root.layoutParams as? WindowManager.LayoutParams)?.title ?: ""
        val display = context.resources.displayMetrics
        val meta = MetaEvent("android://${context.packageName}/$title", display.widthPixels, display.heightPixels, timestamp)
        sessionReplayLogger.log(MetaEventMessage(this, meta))
        val data = mapOf("node" to tree, "initialOffset" to mapOf("left" to 0, "top" to 0))
        return listOf(meta, ReplayEvent(EventType.FullSnapshot.value, timestamp, data, -1L))
    }

    /**
     * One Mutation event from the previous tree to this one: a changed node is removed and added
     * again with its subtree. Null when nothing changed.
     */
    private fun mutation(previous: ViewNode, tree: ViewNode, timestamp: Long): List<ReplayEvent>? {
        // Both maps keep pre-order, so a parent always comes before its children in after.values.
        val before = flatten(previous, LinkedHashMap())
        val after = flatten(tree, LinkedHashMap())
        // A node counts as changed when its copy() differs from the copy() of the node with the
        // same id before; a new id always counts, since null differs.
        val changed = after.values.filter { before[it.nodeId]?.copy() != it.copy() }.map { it.nodeId }.toSet()
        // Removed ids are those gone from the new tree plus changed ones, which are removed and
        // then added back.
        val removed = before.keys.filter { it !in after || it in changed }.toSet()
        // Nodes whose maxWidth, sent as parentId in adds, is itself removed are left out, so each
        // removed subtree is sent once, through its top node.
        val removes = before.values.filter { it.nodeId in removed && it.maxWidth !in removed }
            .map { ParentedNode(it.nodeId, it.maxWidth) }
        val added = HashSet<Int>()
        // Pre-order lets descendants follow a changed node: if 2 changed and 3 has maxWidth 2,
        // removes hold 2 and adds hold 2 then 3.
        val adds = after.values.filter { (it.nodeId in changed || it.maxWidth in added) && added.add(it.nodeId) }
            .map { mapOf("parentId" to it.maxWidth, "nextId" to it.minWidth, "node" to it.copy()) }
        if (adds.isEmpty() && removes.isEmpty()) {
            sessionReplayLogger.log(NoChangesMessage)
            return null
        }
        val data = mapOf(
            "source" to SourceType.Mutation.value,
            "texts" to emptyList<Any>(),
            "attributes" to emptyList<Any>(),
            "removes" to removes,
            "adds" to adds,
        )
        return listOf(ReplayEvent(EventType.IncrementalSnapshot.value, timestamp, data, -1L))
    }

    private fun flatten(node: ViewNode, into: LinkedHashMap<Int, ViewNode>): LinkedHashMap<Int, ViewNode> {
        into[node.nodeId] = node
        node.childNodes.forEach { flatten(it, into) }
        return into
    }

    private fun onTouch(event: MotionEvent) {
        // Only finger down and up are recorded; moves, cancels and pointer actions return early.
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> MouseInteractionData.TOUCH_START
            MotionEvent.ACTION_UP -> MouseInteractionData.TOUCH_END
            else -> return
        }
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        val timestamp = System.currentTimeMillis()
        // Point and time are stored even when no tree exists yet or no node lies under the point.
        tracker.lastPoint = Point(x, y)
        tracker.lastTimestamp = timestamp
        val node = tracker.lastTree?.let { nodeAt(it, x, y, 0, 0) } ?: return
        val data = MouseInteractionData(SourceType.MouseInteraction.value, type, node.nodeId, x, y)
        storeEventsForSessionInBackgroundQueue(listOf(MouseInteractionEvent(data, timestamp, -1L)))
    }

    /** The topmost node under the point; a node's x and y are relative to its parent's content. */
    private fun nodeAt(node: ViewNode, x: Int, y: Int, parentLeft: Int, parentTop: Int): ViewNode? {
        val left = parentLeft + node.x
        val top = parentTop + node.y
        // Bounds are half-open: a node at x 10 with width 30 holds x 10 to 39, not 40.
        if (x < left || y < top || x >= left + node.width || y >= top + node.height) return null
        // Children are tried last first, so the last child under the point wins; their origin is
        // this node's left and top minus index and zOrder, and a miss in every child returns this
        // node.
        return node.childNodes.asReversed()
            .firstNotNullOfOrNull { nodeAt(it, x, y, left - node.index, top - node.zOrder) } ?: node
    }

    /**
     * LONG_OR_DOUBLE reads integral JSON numbers in untyped values as Long and others as Double; a
     * Matrix is written as its nine values in getValues order.
     */
    private fun gsonBuilder() = GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .registerTypeAdapter(Matrix::class.java, JsonSerializer<Matrix> { matrix, _, _ ->
            JsonArray().apply { FloatArray(9).also(matrix::getValues).forEach { add(it) } }
        })
}
