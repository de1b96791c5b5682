/*
 * Supplies the log message for opting a session out of recording because of the captureEnabled
 * config.
 */
package app.capture

import com.amplitude.android.sessionreplay.SessionReplay

class CaptureConfigOptOutMessage(private val replay: SessionReplay) :
    () -> String {
    override fun invoke(): String {
        return "Opting session(${replay.sessionId}) out of recording due to captureEnabled config."
    }
}
