package app.model

/**
 * rrweb's Meta event: the page address and the viewport size.
 */
class MetaEvent(
    href: String,
    width: Int,
    height: Int,
    timestamp: Long,
) : ReplayEvent(
    EventType.Meta.value,
    timestamp,
    mapOf("href" to href, "width" to width, "height" to height),
    -1L
)
