/*
 * Immutable snapshot of one patient's clinic data; every list defaults to empty, and vitals
 * default to VitalSigns().
 */
package ai.biosphere.health.model

import java.time.Instant

data class ClinicSnapshot(
    val appointments: List<ClinicAppointment> = emptyList(),
    val medications: List<ClinicMedication> = emptyList(),
    val records: List<ClinicRecord> = emptyList(),
    val latestVitals: VitalSigns = VitalSigns(),
    val latestVitalRecordedAt: Instant? = null,
    val patientId: String? = null
) {
    /**
     * Filtered anew on each access, so categories such as "Lab" or "LAB" also match.
     */
    val labResults: List<ClinicRecord>
        get() = records.filter { it.category.equals("lab", ignoreCase = true) }

    /**
     * Same case-insensitive filter, for "prescription".
     */
    val prescriptions: List<ClinicRecord>
        get() = records.filter { it.category.equals("prescription", ignoreCase = true) }
}
