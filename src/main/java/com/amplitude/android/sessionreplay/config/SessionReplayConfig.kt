/*
 * Whether capture runs, and which privacy settings masking uses.
 */
package com.amplitude.android.sessionreplay.config

data class SessionReplayConfig(
    val captureEnabled: Boolean,
    val privacyConfig: PrivacyConfig,
)
