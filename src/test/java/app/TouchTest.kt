/*
 * Checks that touches on a recorded window are stored as incremental events naming the touched
 * node, and that once the activity is destroyed its touch interceptor is removed and new touches
 * store nothing. Touches are sent through the window callback at the centre of the EditText.
 */
package app

import android.view.MotionEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import curtains.touchEventInterceptors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TouchTest : HostTest() {
    @Test
    fun `a touch down and up on a recorded window store the touched node, until the window is gone`() {
        val replay = newReplay()
        lateinit var input: EditText
        val controller = showActivity { activity ->
            LinearLayout(activity).apply {
                addView(TextView(activity).apply { text = "Label" })
                addView(EditText(activity).also { input = it })
            }
        }
        val inputId = nodeOf(fullSnapshot(replay), EditText::class.java.name)["nodeId"].asInt
        val window = controller.get().window
        val location = IntArray(2).also(input::getLocationOnScreen)
        val x = location[0] + input.width / 2f
        // Screen coordinates of the EditText's centre; the stored x and y are these truncated to
        // Int.
        val y = location[1] + input.height / 2f
        fun touch(action: Int) = window.callback.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))

        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        // Source 2 picks the touches out of the incremental events, and 7 and 9 below are the down
        // and the up.
        val touches = { events(replay, 3).map { it["data"].asJsonObject }.filter { it["source"].asInt == 2 } }
        await { touches().size == 2 }
        assertEquals(listOf(7, 9), touches().map { it["type"].asInt })
        assertEquals(setOf("$inputId ${x.toInt()} ${y.toInt()}"), touches().map { "${it["id"]} ${it["x"]} ${it["y"]}" }.toSet())

        val listener = replay.tracker.listenersByView.getValue(window.decorView).touchListener
        controller.pause().stop().destroy()
        idle()
        assertFalse(listener in window.touchEventInterceptors)
        touch(MotionEvent.ACTION_DOWN)
        idle()
        // Waits in real time so that any touch still stored would have landed before the count is
        // checked.
        Thread.sleep(200)
        assertEquals(2, touches().size)
    }
}
