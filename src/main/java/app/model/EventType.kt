/*
 * Events carry the number in value, not the name. For example, MetaEvent passes Meta.value.
 */
package app.model

/**
 * rrweb's event types, with the numbers rrweb gives them.
 */
enum class EventType(val value: Int) {
    FullSnapshot(2),
    IncrementalSnapshot(3),
    Meta(4),
}
