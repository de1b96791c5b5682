/*
 * Runs submitted callbacks one at a time on the main dispatcher, with a 100 ms pause after each.
 * Only one callback can wait while another runs or pauses; later sends are dropped until the
 * consumer takes the waiting one.
 */
package viewtracking

import app.view.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class Debouncer(
    coroutineScope: CoroutineScope,
    private val logger: Logger,
) {
    /**
     * With capacity 1 and DROP_LATEST, sends at 0, 10 and 20 ms run the first at once, hold the
     * second, drop the third and run the second after about 100 ms.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val channel = Channel<() -> Unit>(
        capacity = 1,
        onBufferOverflow = BufferOverflow.DROP_LATEST,
    )

    init {
        coroutineScope.launch(Dispatchers.Main) {
            for (event in channel) {
                // A throwing callback is logged and the loop goes on with the next event, skipping
                // the pause.
                try {
                    event.invoke()
                    delay(100)
                } catch (t: Throwable) {
                    logger.error(
                        t,
                        DebouncerErrorMessage,
                    )
                }
            }
        }
    }

    /**
     * Queues an event; while one is waiting, later ones are dropped.
     */
    fun send(event: () -> Unit) {
        // trySend never suspends, so callers on any thread return at once.
        channel.trySend(event)
    }
}
