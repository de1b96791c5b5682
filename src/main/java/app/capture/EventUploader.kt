/*
 * Uploads one stored block of replay events and then settles that block in storage. upload returns
 * a synthetic 200 with zero bytes when capture is off, the user opted out or the session is not
 * sampled. Otherwise it sends the events and drained diagnostics to the server and adds the
 * reported byte count to the bandwidth throttler's daily tally. handleResponse deletes the block
 * for a 200 code and keeps it for any other code, so a skipped upload's synthetic 200 also leads
 * to deletion once handleResponse receives it.
 */
package app.capture

import app.model.ReplayEvent
import app.network.BandwidthThrottler
import app.network.BaseUploader
import app.network.SimpleUrlResponse
import app.view.Logger
import app.view.UploadContext
import com.amplitude.android.sessionreplay.Diagnostics
import com.amplitude.android.sessionreplay.SessionReplay
import kotlinx.coroutines.async
import java.util.Date

internal class EventUploader(
    private val sessionReplay: SessionReplay,
    storage: ReplayStorage,
    uploadContext: UploadContext,
    logger: Logger,
    throttler: BandwidthThrottler
) : BaseUploader(storage, uploadContext, logger, throttler) {
    override fun upload(dataItems: ArrayList<ReplayEvent>, uri: String): SimpleUrlResponse {
        if (!sessionReplay.captureEnabled) {
            return SimpleUrlResponse(200, "Session replay is disabled", 0)
        }

        if (sessionReplay.optOut) {
            return SimpleUrlResponse(200, "Session is opted out", 0)
        }
        // retrieve sessionId and sequenceId from this upload uri
        val uriComponents = uri.split("-")
        // The uri must end in "-<sessionId>-<sequenceId>"; e.g. "x-1700-3" yields session 1700 and
        // sequence 3, and a non-numeric segment throws NumberFormatException.
        val sessionId = uriComponents[uriComponents.size - 2].toLong()
        val sequenceId = uriComponents[uriComponents.size - 1].toInt()

        val sampled = sessionReplay.sampler.isSampled(sessionId)
        if (!sampled) {
            return SimpleUrlResponse(200, "Session not in sample", 0)
        }

        // Diagnostics are drained before sending; on any failure an empty string is sent instead,
        // so the upload still proceeds.
        val diagnosticsEventsJson = try {
            Diagnostics.toJsonAndClear(sessionReplay.gson)
        } catch (t: Throwable) {
            sessionReplay.sessionReplayLogger.log(t) { "Error handling diagnostics: ${t.message}" }
            ""
        }

        sessionReplay.sessionReplayLogger.log { "Upload started for ${dataItems.size} events" }
        if (sessionReplay.internalOptions.logPayloads) {
            sessionReplay.logger?.debug(
                sessionReplay.prettyGson.toJson(
                    dataItems
                )
            )
        }

        val serverUrl = sessionReplay.getServerUrl(sessionReplay.serverZone)
        val response = sessionReplay.sessionReplayServer.upload(
            serverUrl,
            sessionReplay.apiKey,
            sessionReplay.deviceId,
            sessionId,
            sequenceId,
            dataItems,
            diagnosticsEventsJson,
            sessionReplay.context.packageName,
            sessionReplay.library,
            sessionReplay.sampleRate
        )
        val bandwidthThrottler = sessionReplay.bandwidthThrottler
        // The response's flags value is treated as the bytes written; zero skips the throttler
        // update.
        val bytesWritten = response.flags
        if (bandwidthThrottler.enabled && bytesWritten != 0) {
            val date = BandwidthThrottler.dateFormat.format(Date())
            // A formatted day equal to the last recorded one adds to today's total; a different
            // day restarts the total from this upload.
            if (bandwidthThrottler.lastDate == date) {
                bandwidthThrottler.bytesToday = bandwidthThrottler.bytesToday + bytesWritten
            } else {
                bandwidthThrottler.bytesToday = bytesWritten
            }
            // Persisted as "date|bytes" under HISTORY_KEY.
            bandwidthThrottler
                .store
                .put(
                    BandwidthThrottler.HISTORY_KEY,
                    date + "|" + bandwidthThrottler.bytesToday
                )
        }
        sessionReplay.sessionReplayLogger.log { "Upload completed for ${dataItems.size} events, $response" }
        return response
    }

    override suspend fun handleResponse(response: SimpleUrlResponse, uri: String) {
        when (response.code) {
            200 -> {
                // Deletion runs on the upload context's scope and dispatcher and is awaited, so
                // handleResponse returns only after it finishes; errors are logged, not rethrown.
                uploadContext.scope.async(uploadContext.context) {
                    try {
                        storage.deleteDataBlock(uri)
                        logger.debug("Deleted data block: $uri")
                    } catch (e: Throwable) {
                        logger.error("Error deleting data block", e)
                    }
                }.let { job -> job.await() }
            }

            else -> {
                // Non-200 codes leave the block in storage for a later attempt.
                logger.error("Error response: ${response.code}. Keeping data block for next upload attempt.")
            }
        }
    }
}
