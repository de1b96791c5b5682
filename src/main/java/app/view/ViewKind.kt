/*
 * Eight capture kinds, from plain views and groups to texture, surface, Compose, web and list
 * views.
 */
package app.view

/**
 * What kind of view a screenshotter captured; it decides when a cached capture is taken again.
 */
enum class ViewKind {
    VIEW_GROUP,
    BASIC_VIEW,
    TEXTURE_VIEW,
    SURFACE_VIEW,
    ComposeWebview,
    Compose,
    ListView,
    RecylerView,
}
