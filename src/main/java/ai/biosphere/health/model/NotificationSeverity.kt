/*
 * Four notification severity levels; their ordinals follow this declaration order, INFO first.
 */
package ai.biosphere.health.model

enum class NotificationSeverity {
    INFO,
    REMINDER,
    URGENT,
    EMERGENCY,
}
