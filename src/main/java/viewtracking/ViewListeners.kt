/*
 * Groups the listeners registered for one tracked view, with the Window whose touch interceptors
 * hold touchListener, so they can be removed together.
 */
package viewtracking

import android.view.ViewTreeObserver
import android.view.Window
import curtains.OnTouchEventListener

internal class ViewListeners(
    val drawListener: ViewTreeObserver.OnPreDrawListener,
    val layoutListener: ViewTreeObserver.OnGlobalLayoutListener,
    val touchListener: OnTouchEventListener,
    val window: Window,
)
