/*
 * Latest Health Connect readings, each nullable and paired with its timestamp, plus diagnostics;
 * null means no reading was found.
 */
package ai.biosphere.health.data

import java.time.Instant

data class HealthConnectSnapshot(
    val heartRate: Int? = null,
    val spo2: Int? = null,
    val systolic: Int? = null,
    val diastolic: Int? = null,
    val steps: Int? = null,
    val respiratoryRate: Int? = null,
    val sleepHours: Double? = null,
    val deviceName: String? = null,
    val heartRateAt: Instant? = null,
    val spo2At: Instant? = null,
    val bloodPressureAt: Instant? = null,
    val stepsAt: Instant? = null,
    val respiratoryRateAt: Instant? = null,
    val sleepAt: Instant? = null,
    val latestRecordedAt: Instant? = null,
    val diagnostics: HealthConnectDiagnostics = HealthConnectDiagnostics()
) {
    /**
     * Only the measurement values count here. Timestamps, deviceName and diagnostics do not make a
     * snapshot non-empty.
     */
    val hasAnyData: Boolean
        get() = heartRate != null ||
            spo2 != null ||
            systolic != null ||
            diastolic != null ||
            steps != null ||
            respiratoryRate != null ||
            sleepHours != null
}
