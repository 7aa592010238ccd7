/*
 * Holds one capture of interleaved multichannel samples with its timing and device details, and
 * checks its shape before it is encoded.
 */
package ai.biosphere.health.model

import java.time.Instant
import kotlin.math.abs

data class RawSignalBatch(
    val type: RawSignalType,
    val sampleRateHz: Double,
    val channelNames: List<String>,
    val samples: FloatArray,
    val startedAt: Instant,
    val endedAt: Instant,
    val deviceVendor: String = "",
    val deviceModel: String = "",
    val metadata: Map<String, String> = emptyMap(),
    val quality: Map<String, String> = emptyMap(),
) {
    val channelCount: Int get() = channelNames.size
    /**
     * This counts whole frames per channel: with 3 channels and 10 samples it gives 3, because
     * integer division drops the leftover sample.
     */
    val sampleCount: Long get() = if (channelCount <= 0) 0L else samples.size.toLong() / channelCount

    fun validate() {
        require(sampleRateHz > 0.0) { "sampleRateHz must be positive" }
        require(channelCount in 1..64) { "channel count must be between 1 and 64" }
        // With interleaved samples, the array length must be a whole multiple of the channel
        // count.
        require(samples.isNotEmpty() && samples.size % channelCount == 0) { "samples must be interleaved by channel" }
        require(!endedAt.isBefore(startedAt)) { "endedAt cannot be before startedAt" }
        // A NaN or infinite sample fails the bound check.
        require(samples.all { abs(it) <= Float.MAX_VALUE }) { "raw signal contains non-finite samples" }
    }
}
