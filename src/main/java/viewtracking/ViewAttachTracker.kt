/*
 * Holds the mutable state for tracked root views, together with the draw, layout and touch
 * listeners registered on each. untrackView uses that listener map to remove every registration of
 * a view in one step.
 */
package viewtracking

import android.graphics.Point
import android.view.View
import app.model.ViewNode
import curtains.touchEventInterceptors

internal class ViewAttachTracker() {
    internal var tracking: Boolean = false
    internal var lastTree: ViewNode? = null
    internal var pendingViews = arrayListOf<View>()

    internal val views = arrayListOf<View>()
    internal val listenersByView = HashMap<View, ViewListeners>()
    internal var lastPoint: Point? = null
    internal var lastTimestamp: Long? = null

    internal fun untrackView(view: View) {
        views.remove(view)
        // The view leaves the list even when no listeners were recorded for it; the map entry is
        // removed only after all three listeners are detached.
        listenersByView[view]?.run {
            view.viewTreeObserver.removeOnPreDrawListener(drawListener)
            view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            // The touch listener lives on the view's Window, not on its ViewTreeObserver.
            window.touchEventInterceptors.remove(touchListener)
            listenersByView.remove(view)
        }
    }
}
