/*
 * Immutable medication entry; unset fields default to no times, an empty start date, no end date
 * and active.
 */
package ai.biosphere.health.model

data class ClinicMedication(
    val id: String,
    val name: String,
    val dose: String,
    val frequency: String,
    val times: List<String> = emptyList(),
    val startDate: String = "",
    val endDate: String? = null,
    val active: Boolean = true
)
