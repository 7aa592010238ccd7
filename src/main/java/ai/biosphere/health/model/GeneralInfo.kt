/*
 * Holds a person's profile as plain text fields and string lists. Every field has a default: empty
 * strings and lists, except gender, which defaults to "Unknown". Body mass index is recomputed
 * from the height and weight text on each read.
 */
package ai.biosphere.health.model

data class GeneralInfo(
    val fullName: String = "",
    val age: String = "",
    val gender: String = "Unknown",
    val heightCm: String = "",
    val weightKg: String = "",
    val email: String = "",
    val phone: String = "",
    val dateOfBirth: String = "",
    val country: String = "",
    val city: String = "",
    val bloodGroup: String = "",
    val chronicConditions: List<String> = emptyList(),
    val medications: List<String> = emptyList(),
    val allergies: List<String> = emptyList(),
    val emergencyContactName: String = "",
    val emergencyContactPhone: String = "",
) {
    // Body mass index; 0.0 when height or weight is missing, unparsable or height is not positive.
    val bmi: Double
        get() {
            // Height is stored in centimetres, so "175" becomes 1.75 metres; with "70" kg the
            // result is 70 / 3.0625 ≈ 22.9.
            val heightMeters = (heightCm.toDoubleOrNull() ?: return 0.0) / 100.0
            val weight = weightKg.toDoubleOrNull() ?: return 0.0
            if (heightMeters <= 0.0) return 0.0
            return weight / (heightMeters * heightMeters)
        }
}
