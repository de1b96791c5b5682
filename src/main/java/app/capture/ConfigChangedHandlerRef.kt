/*
 * Wraps SessionReplay's config-change handler as a function value, passing the old and new config
 * to it in that order.
 */
package app.capture

import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.SessionReplayConfig

class ConfigChangedHandlerRef(private val replay: SessionReplay) :
    (SessionReplayConfig, SessionReplayConfig) -> Unit {
    override fun invoke(oldConfig: SessionReplayConfig, newConfig: SessionReplayConfig) {
        replay.onConfigChangedHandler(oldConfig, newConfig)
    }
}
