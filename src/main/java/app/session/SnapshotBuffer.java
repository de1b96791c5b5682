package app.session;

import java.util.LinkedHashMap;

public final class SnapshotBuffer {
    public final int nodeId;
    public boolean fullSnapshotTaken;
    public int rootId;
    public final LinkedHashMap<Integer, Integer> nodeIds;
    public final LinkedHashMap<Integer, Integer> styleIds;
    public String url;
    public SnapshotState state;

    public SnapshotBuffer(int nodeId) {
        this.nodeId = nodeId;
        // Insertion-ordered maps keep ids in the order they were first seen.
        this.nodeIds = new LinkedHashMap<>();
        this.styleIds = new LinkedHashMap<>();
        // -1 marks that no root id has been read yet.
        this.rootId = -1;
        this.state = SnapshotState.WAITING_FOR_FULL_SNAPSHOT;
    }
}
