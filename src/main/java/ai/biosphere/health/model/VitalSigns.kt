/*
 * Bundles one set of vital readings; every field defaults to zero, so an unset reading reads as
 * zero.
 */
package ai.biosphere.health.model

data class VitalSigns(
    val heartRate: Int = 0,
    val spo2: Int = 0,
    val systolic: Int = 0,
    val diastolic: Int = 0,
    val respiratoryRate: Int = 0,
    val sleepHours: Double = 0.0,
    val temperatureC: Double = 0.0,
    val steps: Int = 0,
    val calories: Int = 0,
)
