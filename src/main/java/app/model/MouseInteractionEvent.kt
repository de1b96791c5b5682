package app.model

/**
 * Always an IncrementalSnapshot (rrweb carries touches in incremental events); callers pass only payload, timestamp and sequence.
 */
class MouseInteractionEvent(
    mouseInteractionData: MouseInteractionData,
    timestamp: Long,
    sequenceId: Long
) : ReplayEvent(
    EventType.IncrementalSnapshot.value,
    timestamp,
    mouseInteractionData,
    sequenceId
)
