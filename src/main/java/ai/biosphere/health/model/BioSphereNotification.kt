/*
 * Describes a notification with English and Arabic titles and bodies; by default it is unread,
 * INFO severity, and stamped with the construction time.
 */
package ai.biosphere.health.model

data class BioSphereNotification(
    val id: String,
    val titleEn: String,
    val titleAr: String,
    val bodyEn: String,
    val bodyAr: String,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val severity: NotificationSeverity = NotificationSeverity.INFO,
    val read: Boolean = false,
    val sourceRoute: String? = null
)
