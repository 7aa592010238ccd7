package ai.biosphere.health.data

import ai.biosphere.health.model.BioSphereNotification
import ai.biosphere.health.model.NotificationSeverity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The in-app notification centre of the bound patient, as a JSON list in SharedPreferences.
 */
class NotificationStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("biosphere_notifications", Context.MODE_PRIVATE)

    /** Binding another patient drops the previous patient's notifications. */
    @Synchronized
    fun bindIdentity(patientId: String) {
        if (prefs.getString(KEY_PATIENT_ID, null) == patientId) return
        prefs.edit().putString(KEY_PATIENT_ID, patientId).remove(KEY_ITEMS).commit()
    }

    /** Newest first. */
    @Synchronized
    fun load(): List<BioSphereNotification> = items().values.sortedByDescending { it.createdAtMillis }

    @Synchronized
    fun markAllRead() {
        save(items().mapValues { it.value.copy(read = true) })
    }

    @Synchronized
    fun markRead(id: String) {
        val items = items()
        items[id]?.let { items[id] = it.copy(read = true) }
        save(items)
    }

    /**
     * A new id is added. An existing one is replaced only when `update` is true and its content
     * changed, so an unchanged notification keeps its read state and time.
     */
    @Synchronized
    fun upsert(item: BioSphereNotification, update: Boolean = true) {
        val items = items()
        val old = items[item.id]
        if (old != null && (!update || old.copy(createdAtMillis = item.createdAtMillis, read = item.read) == item)) return
        items[item.id] = item
        save(items)
    }

    @Synchronized
    fun contains(id: String): Boolean = items().containsKey(id)

    @Synchronized
    fun clearAll() {
        prefs.edit().remove(KEY_ITEMS).commit()
    }

    private fun items(): MutableMap<String, BioSphereNotification> {
        val array = JSONArray(prefs.getString(KEY_ITEMS, null) ?: "[]")
        val items = linkedMapOf<String, BioSphereNotification>()
        for (position in 0 until array.length()) {
            val json = array.getJSONObject(position)
            items[json.getString("id")] = BioSphereNotification(
                id = json.getString("id"),
                titleEn = json.optString("titleEn"),
                titleAr = json.optString("titleAr"),
                bodyEn = json.optString("bodyEn"),
                bodyAr = json.optString("bodyAr"),
                createdAtMillis = json.optLong("createdAtMillis"),
                severity = NotificationSeverity.valueOf(json.optString("severity", NotificationSeverity.INFO.name)),
                read = json.optBoolean("read"),
                sourceRoute = if (json.isNull("sourceRoute")) null else json.optString("sourceRoute"),
            )
        }
        return items
    }

    private fun save(items: Map<String, BioSphereNotification>) {
        val array = JSONArray()
        items.values.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("titleEn", item.titleEn)
                    .put("titleAr", item.titleAr)
                    .put("bodyEn", item.bodyEn)
                    .put("bodyAr", item.bodyAr)
                    .put("createdAtMillis", item.createdAtMillis)
                    .put("severity", item.severity.name)
                    .put("read", item.read)
                    .put("sourceRoute", item.sourceRoute ?: JSONObject.NULL)
            )
        }
        prefs.edit().putString(KEY_ITEMS, array.toString()).commit()
    }

    private companion object {
        const val KEY_PATIENT_ID = "patient_id"
        const val KEY_ITEMS = "items"
    }
}
