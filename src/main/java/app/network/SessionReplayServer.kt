/*
 * Sends one block of ReplayEvents over HTTP. Each event goes through packEvent, the results join
 * the session's identifiers in one JSON object built by gson, and that object is POSTed to
 * serverUrl. The status, request size and response text come back as a SimpleUrlResponse, so 4xx
 * and 5xx statuses are returned as values. Connection failures still surface as exceptions from
 * the connection calls.
 */
package app.network

import app.model.ReplayEvent
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts a block of packed events, with what identifies them, to the ingestion server.
 */
internal class SessionReplayServer(
    private val gson: Gson,
    private val packEvent: (ReplayEvent) -> String,
) {
    fun upload(
        serverUrl: String,
        apiKey: String,
        deviceId: String?,
        sessionId: Long,
        sequenceId: Int,
        events: List<ReplayEvent>,
        diagnostics: String,
        packageName: String,
        library: String,
        sampleRate: Double,
    ): SimpleUrlResponse {
        val body = gson.toJson(
            mapOf(
                "api_key" to apiKey,
                "device_id" to deviceId,
                "session_id" to sessionId,
                "seq_number" to sequenceId,
                "events" to events.map(packEvent),
                "diagnostics" to diagnostics,
                "package_name" to packageName,
                "library" to library,
                "sample_rate" to sampleRate,
            )
        ).toByteArray()
        val connection = URL(serverUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            // Below 400 the body is read from inputStream. Otherwise it comes from errorStream,
            // which can be null when there is no body, and then text is null.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }
            // body.size is the byte count of the request JSON that was sent, not of the response.
            return SimpleUrlResponse(code, body.size, text)
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect()
        }
    }
}
