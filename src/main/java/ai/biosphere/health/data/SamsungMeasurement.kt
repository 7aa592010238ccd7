/*
 * Pairs a measured value of any type with the instant it was taken.
 */
package ai.biosphere.health.data

import java.time.Instant

data class SamsungMeasurement<T>(
    val value: T,
    val at: Instant,
)
