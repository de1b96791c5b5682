package app

import android.graphics.drawable.ColorDrawable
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

class SessionReplayTest : HostTest() {
    @Test
    fun `J1 every window is tracked from start, and untracked once it is gone`() {
        val before = showActivity { FrameLayout(it) }
        val replay = newReplay()
        val after = showActivity { FrameLayout(it) }
        idle()
        val decors = listOf(before.get().window.decorView, after.get().window.decorView)
        assertTrue(replay.tracker.views.containsAll(decors))
        assertTrue(decors.all { replay.tracker.listenersByView[it]?.window != null })
        after.pause().stop().destroy()
        idle()
        assertFalse(after.get().window.decorView in replay.tracker.views)
        assertTrue(before.get().window.decorView in replay.tracker.views)
    }

    @Test
    fun `J2 the first capture stores a meta event and the full snapshot of the window`() {
        val logger = RecordingLogger()
        val replay = newReplay(logger = logger)
        showActivity { activity ->
            LinearLayout(activity).apply {
                background = ColorDrawable(0xFF00FF00.toInt())
                addView(TextView(activity).apply { text = "Hello" })
                addView(EditText(activity).apply { tag = "amp-mask" })
                addView(TextView(activity).apply { visibility = View.GONE })
            }
        }
        val tree = fullSnapshot(replay)
        assertEquals(listOf(4, 2), storedEvents(replay).take(2).map { it["type"].asInt })
        assertTrue(logger.messages.any { it.startsWith("Created meta event") })
        val layout = nodeOf(tree, LinearLayout::class.java.name)
        assertEquals(0xFF00FF00.toInt(), layout["backgroundColor"].asInt)
        assertEquals(listOf(TextView::class.java.name, EditText::class.java.name),
            layout["childNodes"].asJsonArray.map { it.asJsonObject["viewClassName"].asString })
        val text = nodeOf(tree, TextView::class.java.name)
        assertTrue(text["width"].asInt > 0 && text["text"].asString.isNotEmpty())
        assertEquals("amp-mask", nodeOf(tree, EditText::class.java.name)["label"].asString)
    }
}
