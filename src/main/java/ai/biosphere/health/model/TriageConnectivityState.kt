/*
 * Names four triage connectivity states as a plain enum with no data.
 */
package ai.biosphere.health.model

enum class TriageConnectivityState {
    UNKNOWN,
    CHECKING,
    READY,
    DEGRADED,
}
