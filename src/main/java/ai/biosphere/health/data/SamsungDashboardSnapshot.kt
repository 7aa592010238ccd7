/*
 * Bundles the latest health readings (each may be null), a heart-rate history, and flags for
 * missing permissions and failed reads into one dashboard state.
 */
package ai.biosphere.health.data

import java.time.Duration

data class SamsungDashboardSnapshot(
    val heartRate: SamsungMeasurement<Int>?,
    val heartRateHistory: List<SamsungMeasurement<Int>>,
    val oxygen: SamsungMeasurement<Int>?,
    val steps: Long?,
    val sleep: SamsungMeasurement<Duration>?,
    val pressure: SamsungMeasurement<Pair<Int, Int>>?,
    val missingPermissions: Boolean,
    val readFailed: Boolean,
) {
    /**
     * True when any single reading is present; heartRateHistory and both flags are not checked.
     */
    val hasData: Boolean
        get() = heartRate != null || oxygen != null || steps != null || sleep != null || pressure != null
}
