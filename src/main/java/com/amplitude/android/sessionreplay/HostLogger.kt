/*
 * Receives the library's log lines at debug, info or error level as plain strings.
 */
package com.amplitude.android.sessionreplay

/**
 * The host app's logger, handed in when it creates SessionReplay.
 */
interface HostLogger {
    fun debug(message: String)
    fun info(message: String)
    fun error(message: String)
}
