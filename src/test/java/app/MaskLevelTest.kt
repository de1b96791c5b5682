/*
 * Checks which views each MaskLevel masks by counting red pixels in captures of a plain TextView,
 * an EditText and a password EditText. A capture counts as masked when it has more than twice the
 * red pixels of the same view forced to amp-unmask.
 */
package app

import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.bitmap.ViewMaskCache
import app.view.Logger
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MaskLevelTest : HostTest() {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Every view gets the same size, red text and no background, so red pixels come only from the
     * text or its mask.
     */
    private fun <T : TextView> laidOut(view: T) = view.apply {
        text = "Wide text"
        textSize = 30f
        setTextColor(Color.RED)
        background = null
        layoutParams = ViewGroup.LayoutParams(400, 80)
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 80)
    }

    /** The red pixels of the view's capture: text drawn as a box fills far more of them. */
    private fun redPixels(level: MaskLevel?, view: View, mode: String? = null): Int {
        // A fresh cache per call, so no capture is reused across levels or modes.
        val cache = ViewMaskCache(PrivacyConfig(level), Logger(null))
        val image = Base64.decode(cache.resolve(view, 1, mode).format(cache, Logger(null)), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
        return (0 until bitmap.width).sumOf { x -> (0 until bitmap.height).count { y -> bitmap.getPixel(x, y) == Color.RED } }
    }

    @Test
    fun `each mask level masks its views, and an explicit mode wins over it`() {
        val views = listOf(
            laidOut(TextView(context)),
            laidOut(EditText(context)),
            laidOut(EditText(context)).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD },
        )
        val plain = views.map { redPixels(null, it, "amp-unmask") }
        // Example: an unmasked view with 500 red pixels counts as masked only above 1000.
        fun masked(level: MaskLevel?, mode: String? = null) = views.mapIndexed { i, view -> redPixels(level, view, mode) > 2 * plain[i] }
        // No level masks nothing; Light masks only the password field, Medium every EditText,
        // Conservative all three.
        assertEquals(listOf(false, false, false), masked(null))
        assertEquals(listOf(false, false, true), masked(MaskLevel.Light))
        assertEquals(listOf(false, true, true), masked(MaskLevel.Medium))
        assertEquals(listOf(true, true, true), masked(MaskLevel.Conservative))
        assertEquals(listOf(true, true, true), masked(null, "amp-mask"))
        assertEquals(listOf(false, false, false), masked(MaskLevel.Conservative, "amp-unmask"))
    }
}
