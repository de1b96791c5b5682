/*
 * Seeds Random with the session id, so the same id always draws the same number. nextDouble lies
 * in [0, 1), so a rate of 1.0 keeps every session and 0.0 keeps none.
 */
package app.capture

import kotlin.random.Random

/**
 * Decides per session, the same way every time, whether it is in the sample.
 */
class Sampler(private val sampleRate: Double) {
    fun isSampled(sessionId: Long): Boolean = Random(sessionId).nextDouble() < sampleRate
}
