package ai.biosphere.health.data

import ai.biosphere.health.model.GeneralInfo
import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local cache of the signed-in patient's profile, the account it belongs to, and the
 * installation id, in SharedPreferences.
 */
class ProfileStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("biosphere_profile", Context.MODE_PRIVATE)

    /** Generated once per installation and kept until the app's data is cleared. */
    val installationId: String
        @Synchronized get() = prefs.getString(KEY_INSTALLATION_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_INSTALLATION_ID, it).commit() }

    /**
     * Binds the store to this account and returns true when another account was bound before.
     */
    @Synchronized
    fun bindIdentity(patientId: String, userId: String): Boolean {
        val previousPatientId = prefs.getString(KEY_PATIENT_ID, null)
        val previousUserId = prefs.getString(KEY_USER_ID, null)
        val changed = previousPatientId != null && (previousPatientId != patientId || previousUserId != userId)
        if (changed) prefs.edit().remove(KEY_PROFILE).commit()
        prefs.edit().putString(KEY_PATIENT_ID, patientId).putString(KEY_USER_ID, userId).commit()
        return changed
    }

    /** The cached profile, only when it was saved for this patient. */
    fun loadCachedProfile(patientId: String): GeneralInfo? {
        val json = prefs.getString(KEY_PROFILE, null)?.let(::JSONObject) ?: return null
        if (json.optString("patientId") != patientId) return null
        return GeneralInfo(
            fullName = json.optString("fullName"),
            age = json.optString("age"),
            gender = json.optString("gender", "Unknown"),
            heightCm = json.optString("heightCm"),
            weightKg = json.optString("weightKg"),
            email = json.optString("email"),
            phone = json.optString("phone"),
            dateOfBirth = json.optString("dateOfBirth"),
            country = json.optString("country"),
            city = json.optString("city"),
            bloodGroup = json.optString("bloodGroup"),
            chronicConditions = json.stringList("chronicConditions"),
            medications = json.stringList("medications"),
            allergies = json.stringList("allergies"),
            emergencyContactName = json.optString("emergencyContactName"),
            emergencyContactPhone = json.optString("emergencyContactPhone"),
        )
    }

    @Synchronized
    fun saveProfile(info: GeneralInfo, patientId: String, userId: String) {
        val json = JSONObject()
            .put("patientId", patientId)
            .put("userId", userId)
            .put("fullName", info.fullName)
            .put("age", info.age)
            .put("gender", info.gender)
            .put("heightCm", info.heightCm)
            .put("weightKg", info.weightKg)
            .put("email", info.email)
            .put("phone", info.phone)
            .put("dateOfBirth", info.dateOfBirth)
            .put("country", info.country)
            .put("city", info.city)
            .put("bloodGroup", info.bloodGroup)
            .put("chronicConditions", JSONArray(info.chronicConditions))
            .put("medications", JSONArray(info.medications))
            .put("allergies", JSONArray(info.allergies))
            .put("emergencyContactName", info.emergencyContactName)
            .put("emergencyContactPhone", info.emergencyContactPhone)
        prefs.edit().putString(KEY_PROFILE, json.toString()).commit()
    }

    /** Forgets the bound account and its profile. The installation id stays. */
    @Synchronized
    fun clearPatientData() {
        prefs.edit().remove(KEY_PATIENT_ID).remove(KEY_USER_ID).remove(KEY_PROFILE).commit()
    }

    private fun JSONObject.stringList(key: String): List<String> {
        val array = optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }
    }

    private companion object {
        const val KEY_INSTALLATION_ID = "installation_id"
        const val KEY_PATIENT_ID = "patient_id"
        const val KEY_USER_ID = "user_id"
        const val KEY_PROFILE = "profile"
    }
}
