/*
 * On detach, this takes the screenshotter's pre-draw listener off the referenced view's tree
 * observer and unregisters itself.
 */
package app.view;

import android.view.View;

public final class PreDrawDetachListener implements View.OnAttachStateChangeListener {
    public final View view;
    public final ViewScreenshotter drawListener;

    public PreDrawDetachListener(View view, ViewScreenshotter drawListener) {
        this.view = view;
        this.drawListener = drawListener;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        // Removed first so the detach work runs only once per registration.
        this.view.removeOnAttachStateChangeListener(this);
        View targetView = drawListener.viewRef.get();
        // If the reference yields nothing, there is nothing to remove.
        if (targetView != null) {
            targetView.getViewTreeObserver().removeOnPreDrawListener(drawListener);
        }
    }
}
