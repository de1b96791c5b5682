/*
 * Suspend function value that resets the replay's storage and only then asks for a full snapshot
 * to be captured again.
 */
package app.capture

import com.amplitude.android.sessionreplay.SessionReplay
import kotlinx.coroutines.CoroutineScope

class RecaptureSnapshotCoroutine(private val replay: SessionReplay) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        replay.storage.reset()
        replay.recaptureFullSnapshot()
    }
}
