/*
 * Immutable clinic record; notes, file id and file name default to null.
 */
package ai.biosphere.health.model

data class ClinicRecord(
    val id: String,
    val title: String,
    val category: String,
    val date: String,
    val notes: String? = null,
    val fileId: String? = null,
    val fileName: String? = null
)
