/*
 * Snapshot of upload progress, the last receipt, connected source types and message or error text.
 */
package ai.biosphere.health.model

data class RawSignalPipelineState(
    val uploading: Boolean = false,
    val lastReceipt: RawSignalReceipt? = null,
    val connectedSources: Set<RawSignalType> = emptySet(),
    val message: String? = null,
    val error: String? = null,
)
