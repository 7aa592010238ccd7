/*
 * Records one uploaded batch, and uploadedAt defaults to the moment the receipt is built.
 */
package ai.biosphere.health.model

import java.time.Instant

data class RawSignalReceipt(
    val id: String,
    val type: RawSignalType,
    val sha256: String,
    val sampleCount: Long,
    val uploadedAt: Instant = Instant.now(),
    val deduplicated: Boolean = false,
)
