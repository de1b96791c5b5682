/*
 * Function object forwarding a list of replay events to session replay's
 * storeEventsForSessionInBackgroundQueue.
 */
package app.capture

import app.model.ReplayEvent
import com.amplitude.android.sessionreplay.SessionReplay

internal class StoreEventsFunction(private val sessionReplay: SessionReplay) :
    (List<ReplayEvent>) -> Unit {
    override fun invoke(events: List<ReplayEvent>) {
        sessionReplay.storeEventsForSessionInBackgroundQueue(events)
    }
}
