/*
 * Replay event that Gson writes with its type code, timestamp, free-form data payload and sequence
 * id; ReplayStorage reads stored lines back into this class.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class ReplayEvent {
    @SerializedName("type")
    private final int eventType;
    @SerializedName("timestamp")
    private final long timestamp;
    @SerializedName("data")
    private final Object payload;
    @SerializedName("seqId")
    private final long sequenceId;

    public ReplayEvent(int eventType, long timestamp, Object payload, long sequenceId) {
        this.eventType = eventType;
        this.timestamp = timestamp;
        this.payload = payload;
        this.sequenceId = sequenceId;
    }
}
