/*
 * Robolectric tests that drive a SessionReplay through real activity windows and check what it
 * writes to storage. Each test builds the replay with newReplay, shows views with showActivity,
 * then polls the main looper with await or fullSnapshot until the expected events are on disk, and
 * reads them back as JSON. Event type 4 is the meta event and 2 the full snapshot, as the first
 * capture test's name shows, while 3 carries incremental data such as mutations. Tests also read
 * the replay's tracker, view mask cache and storage directly, and count RecordingLogger lines to
 * know when a capture has run.
 */
package app

import android.app.Dialog
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.view.SurfaceView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import app.compose.SessionCleanupListener
import com.amplitude.android.sessionreplay.Diagnostics
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.SessionReplayConfig

class SessionReplayTest : HostTest() {
    @Test
    fun `every window is tracked from start, and untracked once it is gone`() {
        // This window exists before the replay is created, so the test covers windows already on
        // screen as well as ones added later.
        val before = showActivity { FrameLayout(it) }
        val replay = newReplay()
        val after = showActivity { FrameLayout(it) }
        idle()
        val decors = listOf(before.get().window.decorView, after.get().window.decorView)
        assertTrue(replay.tracker.views.containsAll(decors))
        assertTrue(decors.all { replay.tracker.listenersByView[it]?.window != null })
        // Destroying the second activity removes its window, and only that decor view must leave
        // the tracked set.
        after.pause().stop().destroy()
        idle()
        assertFalse(after.get().window.decorView in replay.tracker.views)
        assertTrue(before.get().window.decorView in replay.tracker.views)
    }

    @Test
    fun `the first capture stores a meta event and the full snapshot of the window`() {
        val logger = RecordingLogger()
        val replay = newReplay(logger = logger)
        showActivity { activity ->
            LinearLayout(activity).apply {
                background = ColorDrawable(0xFF00FF00.toInt())
                addView(TextView(activity).apply { text = "Hello" })
                addView(EditText(activity).apply { tag = "amp-mask" })
                addView(TextView(activity).apply { visibility = View.GONE })
                // The GONE TextView must be left out of the tree entirely, which is why nodeOf
                // below still finds exactly one TextView node.
                addView(SurfaceView(activity), 40, 40)
            }
        }
        val tree = fullSnapshot(replay)
        assertEquals(listOf(4, 2), storedEvents(replay).take(2).map { it["type"].asInt })
        assertTrue(logger.messages.any { it.startsWith("Created meta event") })
        val layout = nodeOf(tree, LinearLayout::class.java.name)
        assertEquals(0xFF00FF00.toInt(), layout["backgroundColor"].asInt)
        // Three children, not four: the GONE view is skipped and the rest keep the layout's child
        // order.
        assertEquals(listOf(TextView::class.java.name, EditText::class.java.name, SurfaceView::class.java.name),
            layout["childNodes"].asJsonArray.map { it.asJsonObject["viewClassName"].asString })
        val text = nodeOf(tree, TextView::class.java.name)
        assertTrue(text["width"].asInt > 0 && text["text"].asString.isNotEmpty())
        assertEquals("amp-mask", nodeOf(tree, EditText::class.java.name)["label"].asString)
        // The SurfaceView node must carry some text, though its content is not checked.
        assertTrue(nodeOf(tree, SurfaceView::class.java.name)["text"].asString.isNotEmpty())
    }

    @Test
    fun `a later capture stores one mutation of what was added and removed, and nothing when unchanged`() {
        val logger = RecordingLogger()
        val replay = newReplay(logger = logger)
        lateinit var layout: LinearLayout
        // Created with the application context before the activity, and kept so it can be removed
        // later and its id looked for in the removes list.
        val first = TextView(RuntimeEnvironment.getApplication()).apply { text = "First" }
        showActivity { activity -> LinearLayout(activity).also { layout = it; it.addView(first) } }
        val tree = fullSnapshot(replay)
        val layoutId = nodeOf(tree, LinearLayout::class.java.name)["nodeId"].asInt
        val firstId = nodeOf(tree, TextView::class.java.name)["nodeId"].asInt

        // Both changes happen before the next capture runs, so they are expected together in one
        // mutation event.
        layout.addView(EditText(layout.context), 0)
        layout.removeView(first)
        // Re-reads storage on every call and keeps only incremental events whose data mentions
        // EditText, which no earlier event does.
        val mutations = { events(replay, 3).map { it["data"].asJsonObject }.filter { EditText::class.java.name in it.toString() } }
        await { mutations().isNotEmpty() }
        val data = mutations().single()
        assertEquals(0, data["source"].asInt)
        // The removed TextView is named by its id from the full snapshot and its old parent,
        // compared as exact JSON.
        assertTrue(data["removes"].asJsonArray.any { it.toString() == """{"id":$firstId,"parentId":$layoutId}""" })
        val add = data["adds"].asJsonArray.map { it.asJsonObject }.single { it["parentId"].asInt == layoutId }
        assertEquals(layoutId, add["parentId"].asInt)
        assertEquals(EditText::class.java.name, add["node"].asJsonObject["viewClassName"].asString)
        assertEquals(0, add["node"].asJsonObject["childNodes"].asJsonArray.size())
        assertTrue(logger.messages.any { it.startsWith("Processing latency:") })

        val blocks = replay.storage.dataBlocks.size
        // Counts skip messages so that only a new one, logged after requestLayout, ends the wait.
        val unchanged = { logger.messages.count { it == "No changes in incremental snapshot. Skipping." } }
        val before = unchanged()
        layout.requestLayout()
        await { unchanged() > before }
        // A capture with no change must write no new block.
        assertEquals(blocks, replay.storage.dataBlocks.size)
        assertTrue(Diagnostics.toJsonAndClear(replay.gson).contains("captureMs"))
    }

    @Test
    fun `a capture slower than 500 ms is skipped`() {
        val logger = RecordingLogger()
        val replay = newReplay(logger = logger)
        showActivity { activity ->
            object : View(activity) {
                // Each draw sleeps 600 ms, over the 500 ms limit, so every capture of this window
                // is too slow and no full snapshot is stored.
                override fun draw(canvas: Canvas) = Thread.sleep(600).also { super.draw(canvas) }
            }
        }
        await { logger.messages.any { it.startsWith("Skipping snapshot processing since processing latency") } }
        assertTrue(events(replay, 2).isEmpty())
    }

    @Test
    fun `a window shown again once the one above is gone is recorded whole`() {
        val replay = newReplay()
        lateinit var text: TextView
        showActivity { activity -> FrameLayout(activity).apply { addView(TextView(activity).also { text = it; it.text = "A" }) } }
        val rootA = fullSnapshot(replay)["nodeId"].asInt
        val b = showActivity { FrameLayout(it) }
        await { events(replay, 2).size == 2 }
        b.pause().stop().destroy()
        idle()
        text.text = "A, with a longer text"
        await { events(replay, 2).size == 3 }
        val stored = storedEvents(replay)
        // Drops every stored event up to and including the second full snapshot, which is B's;
        // with full snapshots A, B, A, what remains starts at A's second recording.
        val afterB = stored.drop(stored.indexOf(stored.filter { it["type"].asInt == 2 }[1]) + 1)
        assertEquals(listOf(4, 2), afterB.take(2).map { it["type"].asInt })
        // A is recorded whole again with a new meta event, and its root keeps the node id it had
        // before.
        assertEquals(rootA, snapshotRoot(afterB[1])["nodeId"].asInt)
    }

    @Test
    fun `a dialog shown with its activity is recorded, in a meta event of the display's size`() {
        val replay = newReplay()
        val activity = showActivity { FrameLayout(it) }.get()
        val dialog = Dialog(activity).apply { setContentView(TextView(activity).apply { text = "Dialog" }); show() }
        // Looks up the node id cached for the dialog's decor view, keyed by its identity hash
        // code, afresh on each poll since the dialog is captured later.
        val dialogRoot = { replay.viewMaskCache.entryMap.value[System.identityHashCode(dialog.window!!.decorView)] }
        await { events(replay, 2).lastOrNull()?.let { snapshotRoot(it)["nodeId"].asInt } == dialogRoot() }
        val display = activity.resources.displayMetrics
        val meta = events(replay, 4).last()["data"].asJsonObject
        // The last meta event, stored with the dialog's snapshot, must give the display's width
        // and height.
        assertEquals(listOf(display.widthPixels, display.heightPixels), listOf(meta["width"].asInt, meta["height"].asInt))
    }

    @Test
    fun `a config without capture, or low memory, opts the session out`() {
        val logger = RecordingLogger()
        val replay = newReplay(logger = logger)
        // A config whose capture flag is false opts the session out at once, before any window is
        // shown.
        replay.config = SessionReplayConfig(false, PrivacyConfig(null))
        assertTrue(replay.optOut)
        assertTrue(logger.messages.contains("Opting session(1700) out of recording due to captureEnabled config."))
        showActivity { FrameLayout(it) }
        idle()
        assertTrue(storedEvents(replay).isEmpty())

        val lowMemory = newReplay(logger = logger)
        showActivity { FrameLayout(it) }
        fullSnapshot(lowMemory)
        // The first full snapshot filled the view cache, so the check below shows that low memory
        // empties it.
        assertTrue(lowMemory.viewMaskCache.viewCache.size() > 0)
        RuntimeEnvironment.getApplication().onLowMemory()
        assertEquals(0, lowMemory.viewMaskCache.viewCache.size())
        assertTrue(lowMemory.optOut)
        assertTrue(logger.messages.containsAll(listOf(
            "In low memory state, clearing cache and stopping session replay",
            "Opting session(1700) out of recording due to low memory",
        )))
    }

    @Test
    fun `a new session id resets the storage and records a full snapshot again`() {
        val logger = RecordingLogger()
        val replay = newReplay(logger = logger)
        assertTrue(logger.messages.any { it.startsWith("Reflection utils") })
        showActivity { FrameLayout(it) }
        fullSnapshot(replay)
        replay.sessionId = 1800L
        // Block file names contain the session id, as in replay-1700-0, so this waits until the
        // old session's blocks are gone and a new full snapshot is stored.
        await { replay.storage.dataBlocks.none { "-1700-" in it } && events(replay, 2).isNotEmpty() }
        assertEquals(listOf(4, 2), storedEvents(replay).take(2).map { it["type"].asInt })
    }

    @Test
    fun `a parent's amp-mask beats a child's amp-unmask, and amp-block makes a leaf`() {
        val replay = newReplay()
        showActivity { activity ->
            FrameLayout(activity).apply {
                // The tag holds other words too; amp-mask still counts as one word among them.
                tag = "card amp-mask"
                addView(TextView(activity).apply { tag = "amp-unmask" })
                addView(LinearLayout(activity).apply { tag = "amp-block"; addView(EditText(activity)) })
            }
        }
        val tree = fullSnapshot(replay)
        // The parent's mask wins over the child's amp-unmask.
        assertEquals("amp-mask", nodeOf(tree, TextView::class.java.name)["label"].asString)
        val blocked = nodeOf(tree, LinearLayout::class.java.name)
        assertTrue(blocked["visible"].asBoolean)
        // The blocked layout stays visible but is recorded without children, so its EditText
        // appears nowhere in the tree.
        assertEquals(0, blocked["childNodes"].asJsonArray.size())
        assertTrue(nodes(tree).none { it["viewClassName"].asString == EditText::class.java.name })
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun `a WebView is an iframe node measured in dp`() {
        val replay = newReplay()
        showActivity { activity ->
            FrameLayout(activity).apply {
                // Robolectric's WebView takes no frame from layout: it keeps the one set here.
                addView(WebView(activity).apply { left = 300; top = 40; right = 500; bottom = 140 })
            }
        }
        val web = nodeOf(fullSnapshot(replay), WebView::class.java.name)
        // At xhdpi, density 2, the frame 300,40 to 500,140 in pixels becomes x 150, y 20, width
        // 100 and height 50 in dp.
        assertEquals(listOf("iframe", "150", "20", "100", "50"), listOf("tagName", "x", "y", "width", "height").map { web[it].asString })
    }

    @Test
    fun `ids stay the same across captures, each view gets one cleanup listener, and ids start again once every view has detached`() {
        val logger = RecordingLogger()
        val replay = newReplay(logger = logger)
        val first = showActivity { FrameLayout(it) }
        val tree = fullSnapshot(replay)
        val rootId = tree["nodeId"].asInt
        val decor = first.get().window.decorView
        repeat(2) { captureAgain(logger, decor) }
        assertEquals(rootId, replay.viewMaskCache.entryMap.value[System.identityHashCode(decor)])
        // Repeated captures must not add a second SessionCleanupListener to the same view.
        assertEquals(1, attachListeners(decor).count { it is SessionCleanupListener })
        first.pause().stop().destroy()
        idle()
        assertTrue(replay.viewMaskCache.entryMap.value.isEmpty())
        showActivity { FrameLayout(it) }
        await { events(replay, 2).size == 2 }
        // A fixed root id checks that numbering started again for the new window instead of going
        // on from the first window's ids.
        assertEquals(11, snapshotRoot(events(replay, 2).last())["nodeId"].asInt)
    }
}
