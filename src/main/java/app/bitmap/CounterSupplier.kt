/*
 * Supplies a new AtomicInteger starting at 10 on every call.
 */
package app.bitmap

import java.util.concurrent.atomic.AtomicInteger

internal object CounterSupplier : () -> AtomicInteger {
    override fun invoke(): AtomicInteger = AtomicInteger(10)
}
