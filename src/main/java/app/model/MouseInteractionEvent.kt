package app.model

/**
 * Always typed MOUSE_INTERACTION; callers pass only payload, timestamp and sequence.
 */
class MouseInteractionEvent(
    mouseInteractionData: MouseInteractionData,
    timestamp: Long,
    sequenceId: Long
) : ReplayEvent(
    EventType.MOUSE_INTERACTION.code(),
    timestamp,
    mouseInteractionData,
    sequenceId
)
