/*
 * Runs SessionReplay against a local UploadServer and checks its upload path: stored blocks are
 * sent and then deleted, blocks of sessions that must not be recorded are dropped unsent, failed
 * uploads keep their blocks, block sequence ids persist, and a per-day byte count limits uploads.
 * That count is read back as the upload-history entry, a date and a byte total split by a bar.
 */
package app

import android.widget.TextView
import app.capture.ReplayStorage
import app.model.MetaEvent
import app.network.BandwidthThrottler
import app.storage.KeyValueStore
import app.view.Logger
import com.amplitude.android.sessionreplay.Diagnostics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import server.UploadServer
import java.util.Date

class UploadTest : HostTest() {
    private val server = UploadServer(0)
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Formatted as the throttler writes dates, so it matches the date part of upload-history.
     */
    private val today = BandwidthThrottler.dateFormat.format(Date())
    private fun history() = KeyValueStore(context, Logger(null)).getString("upload-history")

    @After
    fun stopServer() = server.stop()

    @Test
    fun `stored events reach the server and their block is deleted`() {
        val replay = newReplay(serverUrl = server.url())
        showActivity { TextView(it).apply { text = "Uploaded" } }
        await { server.events(1700).map { it.asJsonObject["type"].asInt }.containsAll(listOf(4, 2)) }
        await { replay.storage.dataBlocks.isEmpty() }
        assertTrue(server.events(1700).toString().contains(TextView::class.java.name))
    }

    @Test
    fun `a disabled, opted-out or unsampled session's blocks are dropped unsent`() {
        // Three sessions that must not be recorded: capture disabled, opted out, and a sample rate
        // of 0.0.
        val disabled = newReplay(serverUrl = server.url(), sessionId = 1L)
        disabled.config = disabled.config.copy(captureEnabled = false)
        val optedOut = newReplay(serverUrl = server.url(), sessionId = 2L).apply { optOut = true }
        val unsampled = newReplay(serverUrl = server.url(), sessionId = 3L, sampleRate = 0.0)
        for (replay in listOf(disabled, optedOut, unsampled)) {
            replay.storeEventsForSessionInBackgroundQueue(listOf(MetaEvent("page", 1, 1, 5L)))
            // Waiting until storage is empty shows the block was dropped rather than kept for
            // later.
            await { replay.storage.dataBlocks.isEmpty() }
        }
        assertEquals(0, (1L..3L).sumOf { server.events(it).size() })
    }

    @Test
    fun `a refused or failed upload keeps its block for the next attempt`() {
        val logger = RecordingLogger()
        val refused = newReplay(serverUrl = server.url(), logger = logger, apiKey = "")
        refused.storeEventsForSessionInBackgroundQueue(listOf(MetaEvent("page", 1, 1, 5L)))
        await { logger.messages.any { it.startsWith("Error response: 401") } }
        // After the 401 answer the block stays in storage.
        assertEquals(1, refused.storage.dataBlocks.size)

        server.stop()
        val unreachable = newReplay(serverUrl = server.url(), logger = logger)
        unreachable.storeEventsForSessionInBackgroundQueue(listOf(MetaEvent("page", 1, 1, 5L)))
        await { logger.messages.any { it.startsWith("Error uploading events to server: java.net.ConnectException") } }
        // The refused block is still listed too, so the block kept by the unreachable server makes
        // the count 2.
        assertEquals(2, unreachable.storage.dataBlocks.size)
    }

    @Test
    fun `the sequence id moves on per block and survives a new storage`() {
        val replay = newReplay()
        replay.storage.storeEvents(1700L, listOf("{}"))
        replay.storage.storeEvents(1700L, listOf("{}"))
        // Each storeEvents call writes its own block, numbered 0 and then 1 after the session id.
        assertEquals(listOf("replay-1700-0", "replay-1700-1"), replay.storage.dataBlocks.map { it.substringAfterLast('/') })
        // A new ReplayStorage goes on from sequence id 2 instead of starting at 0.
        assertEquals(2, ReplayStorage(replay, context, Logger(null)).currentSequenceId)
    }

    @Test
    fun `bytes are counted per day, and uploads wait once the day's budget is spent`() {
        // Seeds an earlier day's total of 999 bytes.
        KeyValueStore(context, Logger(null)).put("upload-history", "2000-01-01|999")
        val replay = newReplay(serverUrl = server.url())
        Diagnostics.toJsonAndClear(replay.gson)
        replay.storeEventsForSessionInBackgroundQueue(listOf(MetaEvent("page", 1, 1, 5L)))
        await { replay.storage.dataBlocks.isEmpty() && history()!!.startsWith(today) }
        // Had the old 999 been carried over, the second upload could not make the total exactly
        // double this value.
        val bytes = history()!!.substringAfter('|').toInt()
        replay.storeEventsForSessionInBackgroundQueue(listOf(MetaEvent("page", 1, 1, 5L)))
        await { replay.storage.dataBlocks.isEmpty() && history() != "$today|$bytes" }
        assertEquals("$today|${2 * bytes}", history())

        // Today's total already equals this budget, so the new block must wait.
        val limited = newReplay(serverUrl = server.url(), sessionId = 9L, budget = 2 * bytes)
        limited.storeEventsForSessionInBackgroundQueue(listOf(MetaEvent("page", 1, 1, 5L)))
        await { limited.storage.dataBlocks.isNotEmpty() }
        idle()
        // Real time for an upload, if one were sent, to reach the server before the checks.
        Thread.sleep(300)
        assertEquals(1, limited.storage.dataBlocks.size)
        assertEquals(0, server.events(9L).size())
    }
}
