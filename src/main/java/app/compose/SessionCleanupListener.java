package app.compose;

import android.view.View;

import app.bitmap.IdGenerator;
import app.bitmap.ViewMaskCache;

public final class SessionCleanupListener implements View.OnAttachStateChangeListener {
    public final View view;
    public final ViewHierarchyMapper owner;
    public final int viewKey;

    public SessionCleanupListener(View view, ViewHierarchyMapper owner, int viewKey) {
        this.view = view;
        this.owner = owner;
        this.viewKey = viewKey;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        // Removes itself first, so this cleanup runs only on the first detach.
        this.view.removeOnAttachStateChangeListener(this);

        ViewMaskCache viewCache = this.owner.viewCache;
        viewCache.entryMap.getValue().remove(this.viewKey);

        // Reset the id counter once no entries remain
        if (viewCache.entryMap.getValue().isEmpty()) {
            // After the reset nextId() returns 11, so ids restart from the same value whenever
            // every view entry is gone.
            IdGenerator.idCounter.getValue().set(10);
        }
    }
}
