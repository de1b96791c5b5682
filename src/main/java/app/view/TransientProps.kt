package app.view

/**
 * What a node keeps beside its serialized fields: the formatter that turns its capture into text.
 */
data class TransientProps(var formatter: LabelFormatter? = null)
