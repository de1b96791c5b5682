/*
 * Accumulates capture durations and errors; toJsonAndClear serializes the report and swaps in an
 * empty one under the same lock as the adders, so nothing slips between.
 */
package com.amplitude.android.sessionreplay

import app.capture.CaptureReport
import com.google.gson.Gson

/**
 * What the capture loop reports between two uploads: each capture's duration and its errors.
 */
object Diagnostics {
    private var report = CaptureReport()

    @Synchronized
    fun captured(durationMs: Long) {
        report.captureMs.add(durationMs)
    }

    @Synchronized
    fun failed(message: String) {
        report.errorMessages.add(message)
    }

    @Synchronized
    fun toJsonAndClear(gson: Gson): String = gson.toJson(report).also { report = CaptureReport() }
}
