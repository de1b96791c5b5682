/*
 * A Robolectric test that plays the host app. It starts SessionReplay against the test's own
 * UploadServer, shows a screen of plain, tagged, coloured, web and Compose views, and waits until
 * the server holds a full snapshot. It then taps the EditText through the window callback, widens
 * the greeting and waits for two touch events and a mutation. Finally it prints the stored events
 * and the snapshot's node tree. Every wait goes through runUntil, which drives the main looper so
 * posted work can run at all, and the server is stopped after each test.
 */
package example

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.ComposeView
import com.amplitude.android.sessionreplay.InternalOptions
import com.amplitude.android.sessionreplay.ServerZone
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.SessionReplayConfig
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.UploadServer
import java.time.Duration

/** A host app: records one screen, touches and changes it, and prints what the server stored. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
    /**
     * Fixed, so that events can be looked up on the server by the same id handed to SessionReplay.
     */
    private val sessionId = 42L
    private val server = UploadServer(0)

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper (draws, debounced captures, uploads) until the server's events satisfy done. */
    private fun runUntil(done: (List<JsonObject>) -> Boolean) {
        // The wait has a 10 s wall-clock limit. Once it passes, check throws IllegalStateException
        // with "timed out" instead of looping forever.
        val end = System.currentTimeMillis() + 10_000
        while (!done(server.events(sessionId).map { it.asJsonObject })) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor runs the main-looper tasks that fall due within the next 100 ms of looper
            // time, such as draws and delayed captures. The sleep leaves real time for work on
            // other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun recordTouchChangeAndUpload() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val activity = controller.get()
        // Built after create but before start and resume, with the US zone mapped to the server's
        // URL.
        SessionReplay(
            activity.application, "example-api-key", "example-device", sessionId, 1.0, ServerZone.US,
            InternalOptions(mapOf(ServerZone.US to server.url())),
            SessionReplayConfig(true, PrivacyConfig(MaskLevel.Medium)), null,
        )
        val greeting = TextView(activity).apply { text = "Hello" }
        val name = EditText(activity)
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // -2 is WRAP_CONTENT for both width and height.
            addView(greeting, LayoutParams(-2, -2))
            addView(name)
            // A String tag holds space-separated class words, as ViewUtils.hasClass reads them.
            addView(TextView(activity).apply { text = "Masked"; tag = "amp-mask" })
            addView(TextView(activity).apply { text = "Blocked"; tag = "amp-block" })
            // 0xFF3366CC does not fit in Int, so Kotlin types it as Long. toInt keeps the same 32
            // bits as an opaque ARGB colour.
            addView(FrameLayout(activity).apply { background = ColorDrawable(0xFF3366CC.toInt()) }, LayoutParams(200, 40))
            // Robolectric's WebView ignores layout, so it gets its frame (below the FrameLayout) by hand.
            addView(WebView(activity).apply { tag = "amp-unmask"; left = 0; top = 143; right = 200; bottom = 203 }, LayoutParams(200, 60))
            addView(ComposeView(activity).apply {
                // A childless Compose layout, measured to 120 by 30, that paints a red rectangle
                // behind itself and carries layoutId "banner".
                setContent { Layout({}, Modifier.layoutId("banner").drawBehind { drawRect(Color.Red) }) { _, _ -> layout(120, 30) {} } }
            })
        })
        controller.start().resume().visible()
        // Type 2 is EventType.FullSnapshot.
        runUntil { events -> events.any { it["type"].asInt == 2 } }

        // getLocationOnScreen fills xy with the EditText's screen position, and the touch lands at
        // its centre.
        val xy = IntArray(2).also(name::getLocationOnScreen)
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share one downTime and eventTime with meta state 0, making a tap with no
            // movement.
            val event = MotionEvent.obtain(now, now, action, xy[0] + name.width / 2f, xy[1] + name.height / 2f, 0)
            activity.window.callback.dispatchTouchEvent(event) // through curtains' touch interceptors
            event.recycle()
        }
        greeting.text = "Hello, world" // wider, so the next capture stores a mutation
        val source = { e: JsonObject -> e["data"].asJsonObject["source"]?.asInt }
        // Source 2 is MouseInteraction, one event each for down and up, and source 0 is Mutation.
        // A third interaction event would keep the count from equalling 2 and run into the
        // timeout.
        runUntil { events -> events.count { source(it) == 2 } == 2 && events.any { source(it) == 0 } }

        val events = server.events(sessionId).map { it.asJsonObject }
        println("Server holds ${events.size} events for session $sessionId:")
        for (event in events) {
            val type = event["type"].asInt
            // Type 3 is IncrementalSnapshot, the only kind printed with a source.
            println("  type $type" + if (type == 3) ", source ${source(event)}" else "")
        }
        println("Full snapshot (class or tag [x,y width x height] flags):")
        // first throws if no full snapshot exists, which the first runUntil has already ruled out.
        printNode(events.first { it["type"].asInt == 2 }["data"].asJsonObject["node"].asJsonObject, "  ")
    }

    private fun printNode(node: JsonObject, indent: String) {
        // Values print through JsonElement.toString, so a missing key shows as null and numbers
        // keep their JSON form.
        val geometry = "${node["x"]},${node["y"]} ${node["width"]}x${node["height"]}"
        val flags = listOfNotNull(
            node["label"]?.asString,
            "blocked".takeIf { node["visible"].asBoolean },
            "image".takeIf { node.has("text") },
        )
        // substringAfterLast keeps the simple class name, so "android.widget.TextView" becomes
        // "TextView". trimEnd drops the space left when there are no flags.
        println("$indent${node["viewClassName"].asString.substringAfterLast('.')} [$geometry] ${flags.joinToString(" ")}".trimEnd())
        // Depth-first, with two more spaces of indent per level. Every node must carry a
        // childNodes array, even an empty one.
        node["childNodes"].asJsonArray.forEach { printNode(it.asJsonObject, "$indent  ") }
    }
}
