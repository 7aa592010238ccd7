/*
 * Outcome of checking whether Health Connect can be used.
 */
package ai.biosphere.health.data

enum class HealthConnectAvailability {
    AVAILABLE,
    UPDATE_REQUIRED,
    UNAVAILABLE
}
