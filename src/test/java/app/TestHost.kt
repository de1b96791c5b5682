/*
 * Shared Robolectric setup and helpers for the tests in this package. HostTest rewires curtains
 * before every test, newReplay builds a SessionReplay as a host app would, and the helpers below
 * create activities, advance the main looper and read back what the replay stored. Stored blocks
 * are files of one JSON event per line; storedEvents, events, fullSnapshot, nodes and nodeOf build
 * on each other to pick events and view nodes out of them, while await, idle and captureAgain give
 * background work time to land.
 */
package app

import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import com.amplitude.android.sessionreplay.HostLogger
import com.amplitude.android.sessionreplay.InternalOptions
import com.amplitude.android.sessionreplay.ServerZone
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.SessionReplayConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import curtains.Curtains
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric gives each test a new WindowManagerGlobal, while curtains spies on the first one it
 * saw: each test hands curtains' root view list to the current one, with its windows and without
 * the listeners of earlier tests' SessionReplays.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    @Before
    fun resetWindows() {
        Curtains.onRootViewsChangedListeners.clear()
        // curtains keeps its spy behind a private getter, so it is reached by reflection.
        val spy = Curtains::class.java.getDeclaredMethod("getRootViewsSpy").apply { isAccessible = true }.invoke(Curtains)
        @Suppress("UNCHECKED_CAST")
        val spyList = spy.javaClass.getDeclaredField("delegatingViewList").apply { isAccessible = true }.get(spy) as ArrayList<View>
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        // Copied before the clear below, since after an earlier test mViews may already be the spy
        // list itself, and clearing first would lose the current windows.
        val current = ArrayList(views.get(WindowManagerGlobal.getInstance()) as ArrayList<View>)
        spyList.clear()
        spyList.addAll(current)
        // From here the current WindowManagerGlobal keeps its windows in curtains' own list, which
        // already holds the windows it had.
        views.set(WindowManagerGlobal.getInstance(), spyList)
    }
}

/** A host logger that keeps every message. */
class RecordingLogger : HostLogger {
    /**
     * A copy-on-write list lets a test iterate messages in await conditions while the replay
     * appends from other threads, without a ConcurrentModificationException.
     */
    val messages = CopyOnWriteArrayList<String>()
    override fun debug(message: String) { messages += message }
    override fun info(message: String) { messages += message }
    override fun error(message: String) { messages += message }
}

/** A SessionReplay as a host app creates it; without a server URL its blocks stay in storage. */
fun newReplay(
    maskLevel: MaskLevel? = null,
    serverUrl: String? = null,
    sessionId: Long = 1700L,
    sampleRate: Double = 1.0,
    logger: RecordingLogger = RecordingLogger(),
    apiKey: String = "test-api-key",
    budget: Int = 1_000_000,
) = SessionReplay(
    RuntimeEnvironment.getApplication(), apiKey, "device-1", sessionId, sampleRate, ServerZone.US,
    InternalOptions(if (serverUrl == null) emptyMap() else mapOf(ServerZone.US to serverUrl), dailyUploadBytes = budget),
    SessionReplayConfig(true, PrivacyConfig(maskLevel)), logger,
)

/** Runs the main looper 100 ms on, past the capture debounce. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** Idles the main looper until the condition holds; background work runs meanwhile. */
fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // Deadline in wall-clock time, since idle only moves the looper's virtual clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // check throws IllegalStateException with the message timed out once the deadline passes
        // while the condition still fails.
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        // The real sleep lets background threads progress between looper steps; the condition is
        // tested first, so one that already holds returns at once.
        Thread.sleep(20)
    }
}

fun storedEvents(replay: SessionReplay): List<JsonObject> =
    replay.storage.dataBlocks.flatMap { block -> File(block).readLines().map { JsonParser.parseString(it).asJsonObject } }

/** Shows an activity whose content is in place before its window is first drawn. */
fun showActivity(content: (ComponentActivity) -> View): ActivityController<ComponentActivity> {
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
    controller.get().setContentView(content(controller.get()))
    // visible() attaches the decor view to the window manager, which is where the replay's window
    // tracking can see it.
    return controller.start().resume().visible()
}

fun events(replay: SessionReplay, type: Int) = storedEvents(replay).filter { it["type"].asInt == type }

/** The node tree of the first full snapshot, once stored. */
fun fullSnapshot(replay: SessionReplay): JsonObject {
    await { events(replay, 2).isNotEmpty() }
    // Always the first full snapshot, even when later ones exist; tests that need a later one read
    // events directly.
    return snapshotRoot(events(replay, 2).first())
}

/** The root node of a stored full snapshot event. */
fun snapshotRoot(event: JsonObject): JsonObject = event["data"].asJsonObject["node"].asJsonObject

/** Every node of a serialized tree, parents first. */
fun nodes(node: JsonObject): List<JsonObject> = listOf(node) + node["childNodes"].asJsonArray.flatMap { nodes(it.asJsonObject) }

/**
 * single throws when the class has no node or more than one, so each caller also checks that the
 * class is unique in the tree.
 */
fun nodeOf(tree: JsonObject, className: String) = nodes(tree).single { it["viewClassName"].asString == className }

/** Lays the view out again and waits until the capture that starts has run. */
fun captureAgain(logger: RecordingLogger, view: View) {
    // Counted before the layout request, so only a capture that starts afterwards ends the wait.
    val captures = logger.messages.count { it.startsWith("Processing latency:") }
    view.requestLayout()
    await { logger.messages.count { it.startsWith("Processing latency:") } > captures }
}

/** The view's attach state listeners, from its hidden listener info. */
fun attachListeners(view: View): List<Any> =
    ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(view, "mListenerInfo"), "mOnAttachStateChangeListeners")
