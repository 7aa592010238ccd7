/*
 * Enumerates five load states for clinic data: auth-required, idle, loading, ready and error.
 */
package ai.biosphere.health.model

enum class ClinicLoadState { AUTH_REQUIRED, IDLE, LOADING, READY, ERROR }
