package app.compose;

import android.view.View;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.bitmap.IdGenerator;
import app.bitmap.ViewMaskCache;

public final class SessionCleanupListener implements View.OnAttachStateChangeListener {
    public final View view;
    public final ViewHierarchyMapper owner;
    public final int sessionId;

    public SessionCleanupListener(View view, ViewHierarchyMapper owner, int sessionId) {
        this.view = view;
        this.owner = owner;
        this.sessionId = sessionId;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        // Removes itself first, so this cleanup runs only on the first detach.
        this.view.removeOnAttachStateChangeListener(this);

        ViewMaskCache viewCache = this.owner.viewCache;
        ((Map) viewCache.entryMap.getValue()).remove(Integer.valueOf(this.sessionId));

        // Reset the id counter once no entries remain
        if (((Map) viewCache.entryMap.getValue()).isEmpty()) {
            // After the reset nextId() returns 11, so ids restart from the same value whenever
            // every session entry is gone.
            AtomicInteger counter = (AtomicInteger) IdGenerator.idCounter.getValue();
            counter.set(10);
        }
    }
}
