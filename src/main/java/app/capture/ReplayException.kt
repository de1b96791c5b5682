/*
 * Plain Exception subclass that carries only a message string.
 */
package app.capture

class ReplayException(msg: String) : Exception(msg)
