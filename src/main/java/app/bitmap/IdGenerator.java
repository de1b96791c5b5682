/*
 * Issues sequential ids from one shared, lazily created atomic counter; nextId increments first,
 * then returns.
 */
package app.bitmap;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class IdGenerator {
    public static final Lazy<AtomicInteger> idCounter = LazyKt.lazy(CounterSupplier.INSTANCE);

    public static int nextId() {
        return idCounter.getValue().incrementAndGet();
    }
}
