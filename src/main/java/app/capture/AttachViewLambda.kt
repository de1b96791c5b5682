/*
 * Function object passing a given decor view plus its stored window to session replay's
 * attachToView.
 */
package app.capture

import android.view.View
import android.view.Window
import com.amplitude.android.sessionreplay.SessionReplay

class AttachViewLambda(
    private val sessionReplay: SessionReplay,
    private val window: Window
) : (View) -> Unit {
    override fun invoke(decorView: View) {
        sessionReplay.attachToView(decorView, window)
    }
}
