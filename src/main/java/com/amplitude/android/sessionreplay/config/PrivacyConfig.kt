package com.amplitude.android.sessionreplay.config

/**
 * A null mask level masks only views marked amp-mask.
 */
data class PrivacyConfig(val maskLevel: MaskLevel?)
