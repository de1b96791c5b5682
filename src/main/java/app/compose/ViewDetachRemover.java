/*
 * When the view leaves its window, this removes the view's entry from the owner's node cache. It
 * also unregisters itself, so it acts once per registration.
 */
package app.compose;

import android.view.View;

import app.model.ViewNode;

public final class ViewDetachRemover implements View.OnAttachStateChangeListener {
    public final View view;
    public final ViewHierarchyMapper owner;
    public final ViewNode keyProvider;

    public ViewDetachRemover(View view, ViewHierarchyMapper owner, ViewNode keyProvider) {
        this.view = view;
        this.owner = owner;
        this.keyProvider = keyProvider;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        this.view.removeOnAttachStateChangeListener(this);
        // The key is the node id read at detach time.
        this.owner.nodeCache.entries.remove(this.keyProvider.getNodeId());
    }
}
