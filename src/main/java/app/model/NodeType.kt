/*
 * Only Document is defined, and its value holds the number 0.
 */
package app.model

/**
 * rrweb's serialized node types.
 */
enum class NodeType(val value: Int) {
    Document(0),
}
