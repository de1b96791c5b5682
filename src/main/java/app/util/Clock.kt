/*
 * Division drops the fraction, so 1999 ms since the epoch gives 1.
 */
package app.util

object Clock {
    /**
     * The current time in whole seconds.
     */
    fun now(): Int = (System.currentTimeMillis() / 1000).toInt()
}
