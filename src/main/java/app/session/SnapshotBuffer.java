package app.session;

import java.util.LinkedHashMap;

public final class SnapshotBuffer {
    public final int sessionId;
    public boolean fullSnapshotTaken;
    public int lastSequence;
    public final LinkedHashMap<Integer, Integer> pendingEvents;
    public final LinkedHashMap<Integer, Integer> completedEvents;
    public String label;
    public SnapshotState state;

    public SnapshotBuffer(int sessionId) {
        this.sessionId = sessionId;
        // Insertion-ordered maps keep events in the order they were added.
        this.pendingEvents = new LinkedHashMap<>();
        this.completedEvents = new LinkedHashMap<>();
        // -1 marks that no sequence has been recorded yet.
        this.lastSequence = -1;
        this.state = SnapshotState.WAITING_FOR_FULL_SNAPSHOT;
    }
}
