/*
 * On attach, this adds the screenshotter as a pre-draw listener on the view it references.
 */
package app.view;

import android.view.View;

public final class PreDrawAttachListener implements View.OnAttachStateChangeListener {
    public final View view;
    public final ViewScreenshotter drawListener;

    public PreDrawAttachListener(View view, ViewScreenshotter drawListener) {
        this.view = view;
        this.drawListener = drawListener;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        // Removed first so that a later attach does not add the pre-draw listener a second time.
        this.view.removeOnAttachStateChangeListener(this);
        View targetView = drawListener.viewRef.get();
        // If the reference no longer yields a view, no listener is added.
        if (targetView != null) {
            targetView.getViewTreeObserver().addOnPreDrawListener(drawListener);
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
    }
}
