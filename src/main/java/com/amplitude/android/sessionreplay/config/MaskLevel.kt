/*
 * Three default masking strengths, ordered from least to most masking.
 */
package com.amplitude.android.sessionreplay.config

/**
 * How much of the screen is masked when a view sets no mask of its own.
 */
enum class MaskLevel {
    Light,
    Medium,
    Conservative,
}
