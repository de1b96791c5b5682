/*
 * Lazy log message embedding the meta event serialized as JSON with session replay's gson
 * instance.
 */
package app.capture

import app.model.MetaEvent
import com.amplitude.android.sessionreplay.SessionReplay

internal class MetaEventMessage(
    private val sessionReplay: SessionReplay,
    private val metaEvent: MetaEvent
) : () -> String {
    override fun invoke(): String = "Created meta event ${sessionReplay.gson.toJson(metaEvent)}"
}
