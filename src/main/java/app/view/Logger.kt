/*
 * Routes messages by level: the log and debug forms reach the host's debug, info reaches info, and
 * the error, logError and logException forms reach error. The forms that take a throwable add its
 * stackTraceToString on a new line. logException and error(t, message) both end in
 * error(message(), t). With a null host logger, every method returns without calling its lambda.
 */
package app.view

import com.amplitude.android.sessionreplay.HostLogger

/**
 * The library's logger: writes every message through the logger that the host app hands in, and
 * builds a message only when there is a host logger to take it.
 */
class Logger(val amplitudeLogger: HostLogger?) {
    fun log(message: () -> String) {
        amplitudeLogger?.debug(message())
    }

    fun log(t: Throwable, message: () -> String) {
        amplitudeLogger?.debug("${message()}\n${t.stackTraceToString()}")
    }

    fun debug(message: String) {
        amplitudeLogger?.debug(message)
    }

    fun info(message: () -> String) {
        amplitudeLogger?.info(message())
    }

    fun error(message: String, t: Throwable? = null) {
        amplitudeLogger?.error(if (t == null) message else "$message\n${t.stackTraceToString()}")
    }

    fun error(t: Throwable, message: () -> String) = error(message(), t)

    fun logError(message: () -> String) {
        amplitudeLogger?.error(message())
    }

    fun logException(t: Throwable, message: () -> String) = error(t, message)
}
