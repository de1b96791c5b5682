/*
 * A template for uploaders: subclasses supply how one block is sent and what its response does.
 * uploadStoredBlocks walks storage.dataBlocks in order, reading each block, uploading it and
 * passing the response with its uri to handleResponse. The throttler is checked before every
 * block, and once the budget is reached the pass ends, leaving all later blocks for another pass.
 */
package app.network

import app.capture.ReplayStorage
import app.capture.UploadErrorMessage
import app.model.ReplayEvent
import app.view.Logger
import app.view.UploadContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Uploads each data block of the storage in turn and hands each response on.
 */
internal abstract class BaseUploader(
    protected val storage: ReplayStorage,
    protected val uploadContext: UploadContext,
    protected val logger: Logger,
    private val throttler: BandwidthThrottler,
) {
    abstract fun upload(dataItems: ArrayList<ReplayEvent>, uri: String): SimpleUrlResponse

    abstract suspend fun handleResponse(response: SimpleUrlResponse, uri: String)

    /** One pass at a time: a pass suspended in handleResponse must not let another send its blocks. */
    private val uploading = Mutex()

    /**
     * The mutex is held across the whole loop, so a second caller suspends until the running pass
     * ends and only then starts its own walk over dataBlocks.
     */
    suspend fun uploadStoredBlocks() = uploading.withLock {
        for (uri in storage.dataBlocks) {
            // Blocks wait in storage until the next day once today's budget is spent.
            if (throttler.isOverBudget()) {
                logger.log { "Daily upload budget reached, keeping ${storage.dataBlocks.size} data blocks" }
                return@withLock
            }
            try {
                handleResponse(upload(storage.readDataBlock(uri), uri), uri)
            } catch (t: Throwable) {
                logger.logException(t, UploadErrorMessage(t))
            }
        }
    }
}
