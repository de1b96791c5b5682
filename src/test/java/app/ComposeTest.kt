/*
 * Robolectric tests that record a Compose activity and check the captured tree: which layouts
 * become nodes and under what names, how masks pass to children, which layouts are left out, and
 * which screenshots are retaken after state changes. Node is a layout of fixed size, record builds
 * the replay and the activity, and image and names read back a node's screenshot and subtree.
 */
package app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.viewinterop.AndroidView
import app.compose.ViewDetachRemover
import app.registry.ampMask
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode draws real pixels, so screenshot colors and sizes can be checked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeTest : HostTest() {
    /** A layout of the given size that places its children at (10, 5), or leaves them unplaced. */
    @Composable
    private fun Node(w: Int, h: Int, modifier: Modifier = Modifier, place: Boolean = true, content: @Composable () -> Unit = {}) =
        Layout(content, modifier) { measurables, _ ->
            val placeables = measurables.map { it.measure(Constraints()) }
            // Children are measured with unbounded Constraints(), so each keeps the size it asks
            // for whatever w and h are.
            layout(w, h) { if (place) placeables.forEach { it.place(10, 5) } }
        }

    /** A SessionReplay recording an activity whose content is set before its window is first drawn. */
    private fun record(content: @Composable () -> Unit) = newReplay().also {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        controller.get().setContent(content = content)
        controller.start().resume().visible()
    }

    /**
     * A node's screenshot travels as Base64 image bytes in its text field.
     */
    private fun image(node: JsonObject): Bitmap =
        Base64.decode(node["text"].asString, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private fun names(node: JsonObject) = nodes(node).map { it["viewClassName"].asString }

    @Test
    fun `a ComposeView's layouts are captured under its node, the drawn one with its image`() {
        val tree = fullSnapshot(record {
            Node(300, 200, Modifier.layoutId("outer")) {
                Node(100, 50, Modifier.layoutId("drawn").drawBehind { drawRect(Color.Red) })
                Node(30, 30, Modifier.layoutId(7))
                AndroidView({ TextView(it).apply { text = "Hi" } }, Modifier.layoutId("interop"))
            }
        })
        // The root LayoutNode has no layoutId; a non-String id is no tag; the interop view is walked as a view.
        assertEquals(listOf(ComposeView::class.java.name, "unknown", "outer", "drawn", "unknown", "interop", TextView::class.java.name),
            names(nodeOf(tree, ComposeView::class.java.name)))
        val drawn = nodeOf(tree, "drawn")
        // The outer Node places its children at (10, 5), and the node takes the layout's own size.
        assertEquals(listOf(10, 5, 100, 50), listOf("x", "y", "width", "height").map { drawn[it].asInt })
        val image = image(drawn)
        // The image is smaller than the 100 by 50 node; the pixel at (20, 10) lies inside the red
        // rectangle.
        assertEquals(listOf(40, 20, Color.Red.toArgb()), listOf(image.width, image.height, image.getPixel(20, 10)))
    }

    @Test
    fun `a mask mode or an amp-mask parent sets the mask, and amp-block makes a leaf`() {
        val tree = fullSnapshot(record {
            Node(300, 200) {
                // A child asking for amp-unmask under an amp-mask parent is still labelled
                // amp-mask.
                Node(40, 40, Modifier.layoutId("masked").ampMask("amp-mask")) { Node(20, 20, Modifier.layoutId("overruled").ampMask("amp-unmask")) }
                // A child with no mode takes its parent's amp-unmask.
                Node(40, 40, Modifier.layoutId("unmasked").ampMask("amp-unmask")) { Node(20, 20, Modifier.layoutId("inherits")) }
                Node(40, 40, Modifier.layoutId("blocked").ampMask("amp-block").drawBehind { drawRect(Color.Red) }) { Node(20, 20, Modifier.layoutId("hidden")) }
            }
        })
        assertEquals(listOf("amp-mask", "amp-mask", "amp-unmask", "amp-unmask"),
            listOf("masked", "overruled", "unmasked", "inherits").map { nodeOf(tree, it)["label"].asString })
        val blocked = nodeOf(tree, "blocked")
        assertEquals(listOf(true, "amp-block"), listOf(blocked["visible"].asBoolean, blocked["label"].asString))
        // The blocked node keeps no children and no image, yet stays visible.
        assertEquals(listOf("blocked"), names(blocked))
        assertFalse(blocked.has("text"))
    }

    @Test
    fun `an unplaced or empty layout is left out with its subtree`() {
        val tree = fullSnapshot(record {
            Node(300, 200, Modifier.layoutId("outer")) {
                // kept is placed but places nothing, so its unplaced child and that child's
                // subtree are dropped.
                Node(40, 40, Modifier.layoutId("kept"), place = false) { Node(20, 20, Modifier.layoutId("unplaced")) { Node(10, 10) } }
                // Zero height or zero width drops the layout together with its children.
                Node(40, 0, Modifier.layoutId("flat")) { Node(20, 20, Modifier.layoutId("flat child")) }
                Node(0, 40, Modifier.layoutId("thin")) { Node(20, 20, Modifier.layoutId("thin child")) }
            }
        })
        assertEquals(listOf("outer", "kept"), names(nodeOf(tree, "outer")))
    }

    /** Read at draw time only: changing it invalidates nothing, so only a new screenshot shows it. */
    private var paint = Color.Red

    @Test
    fun `a layout whose size and modifiers did not change keeps its screenshot, the others are drawn anew, and the host gets one detach remover`() {
        // Each state drives one change: wide resizes a layout, restyled adds a modifier.
        val wide = mutableStateOf(60)
        val restyled = mutableStateOf(false)
        val replay = record {
            Node(300, 200) {
                Node(60, 40, Modifier.layoutId("same").drawBehind { drawRect(paint) })
                Layout({}, Modifier.layoutId("resized").drawBehind { drawRect(paint) }) { _, _ -> layout(wide.value, 40) {} }
                Node(60, 40, Modifier.layoutId("restyled").drawBehind { drawRect(paint) }.then(if (restyled.value) Modifier.drawBehind {} else Modifier))
            }
        }
        // The first full snapshot draws same in red.
        assertEquals(Color.Red.toArgb(), image(nodeOf(fullSnapshot(replay), "same")).getPixel(5, 5))
        // Changing paint alone triggers no capture; the two state changes do.
        paint = Color.Blue
        wide.value = 80
        restyled.value = true
        await { events(replay, 3).isNotEmpty() }
        val adds = events(replay, 3).flatMap { it["data"].asJsonObject["adds"].asJsonArray }.map { it.asJsonObject["node"].asJsonObject }
        // Only the resized and restyled layouts are added again; same keeps its old screenshot.
        assertEquals(listOf("resized", "restyled"), adds.map { it["viewClassName"].asString })
        // Width 32 for 80 follows the same scale as 40 for 100 above; blue pixels show both were
        // drawn anew.
        assertEquals(listOf(32, Color.Blue.toArgb(), Color.Blue.toArgb()),
            listOf(image(adds[0]).width, image(adds[0]).getPixel(5, 5), image(adds[1]).getPixel(5, 5)))
        // The host is the first child of the content view's first child.
        val host = (replay.tracker.views.last().requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        // Repeated captures left exactly one ViewDetachRemover among the host's attach listeners.
        assertEquals(1, attachListeners(host).count { it is ViewDetachRemover })
    }
}
