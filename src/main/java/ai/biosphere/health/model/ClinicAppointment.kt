/*
 * Holds one clinic appointment; the start time is kept as a string, and the status defaults to
 * scheduled.
 */
package ai.biosphere.health.model

data class ClinicAppointment(
    val id: String,
    val title: String,
    val clinician: String? = null,
    val specialty: String? = null,
    val location: String? = null,
    val startsAt: String,
    val status: String = "scheduled",
)
