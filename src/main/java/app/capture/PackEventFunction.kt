/*
 * Function object packing one replay event into a string via EventPacker.
 */
package app.capture

import app.model.ReplayEvent

internal class PackEventFunction(private val packer: EventPacker) : (ReplayEvent) -> String {
    override fun invoke(event: ReplayEvent): String = packer.pack(event)
}
