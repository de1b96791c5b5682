/*
 * Supplies the log message for opting the current session out of recording because memory is low.
 */
package app.capture

import com.amplitude.android.sessionreplay.SessionReplay

class LowMemoryOptOutMessage(private val replay: SessionReplay) : () -> String {
    override fun invoke(): String {
        return "Opting session(${replay.sessionId}) out of recording due to low memory"
    }
}
