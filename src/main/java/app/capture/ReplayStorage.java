package app.capture;

import android.content.Context;

import com.amplitude.android.sessionreplay.SessionReplay;

import app.storage.KeyValueStore;
import app.view.Logger2;

public final class ReplayStorage extends KeyValueStore {
    public int currentSequenceId;
    public final String storageKey;
    public final SessionReplay replay;

    public ReplayStorage(SessionReplay replay,
                         Context context, Logger2 logger) {
        super(context, logger);
        this.replay = replay;
        String key = "replay-storage-current-sequence-id";
        this.storageKey = key;
        String storedValue = getString(key);
        // A stored value that is not an integer makes parseInt throw, failing construction.
        this.currentSequenceId = storedValue != null ? Integer.parseInt(storedValue) : 0;
        // Persist the initial sequence id when none was stored yet
        if (storedValue == null) {
            // Stored as a decimal string, e.g. 0 becomes "0", so the parse above can read it back.
            putString(key, String.valueOf(currentSequenceId));
        }
    }
}
