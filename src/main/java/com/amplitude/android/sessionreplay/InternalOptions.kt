package com.amplitude.android.sessionreplay

/**
 * Settings of a SessionReplay: the upload address per server zone, whether upload payloads are
 * logged, and the daily upload budget in bytes.
 */
class InternalOptions(
    val serverUrls: Map<ServerZone, String>,
    val logPayloads: Boolean = false,
    val dailyUploadBytes: Int = 50 * 1024 * 1024,
)
