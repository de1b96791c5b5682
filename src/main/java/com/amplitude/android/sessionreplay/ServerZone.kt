/*
 * Server regions; each one maps to an upload URL in InternalOptions.
 */
package com.amplitude.android.sessionreplay

enum class ServerZone {
    US,
    EU,
}
