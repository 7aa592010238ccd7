/*
 * Gives the newest batch for a supported signal type, or null when there is none.
 */
package ai.biosphere.health.model

interface RawSignalSource {
    val sourceId: String
    val supportedTypes: Set<RawSignalType>
    fun latest(type: RawSignalType): RawSignalBatch?
}
