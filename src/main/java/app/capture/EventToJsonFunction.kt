/*
 * Function object turning one replay event into a JSON string via session replay's eventToJson.
 */
package app.capture

import app.model.ReplayEvent
import com.amplitude.android.sessionreplay.SessionReplay

internal class EventToJsonFunction(private val sessionReplay: SessionReplay) :
    (ReplayEvent) -> String {
    override fun invoke(event: ReplayEvent): String = sessionReplay.eventToJson(event)
}
