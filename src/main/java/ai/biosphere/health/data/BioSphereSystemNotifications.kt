/*
 * Posts BioSphere notifications to the Android status bar, sending each to one of two channels by
 * severity and showing its text in English or Arabic. post first registers both channels, then
 * calls canPost. canPost needs the runtime permission on Android 13 and later, and needs
 * notifications enabled for the app; if either check fails, the item is dropped without any error.
 * The notification id and the PendingIntent request code both come from the item id's hash, so
 * posting the same item again replaces its earlier notification. Tapping the notification opens
 * MainActivity, clears activities above it and dismisses the notification.
 */
package ai.biosphere.health.data

import ai.biosphere.health.MainActivity
import ai.biosphere.health.model.BioSphereNotification
import ai.biosphere.health.model.NotificationSeverity
import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

class BioSphereSystemNotifications(
    private val context: Context
) {

    /**
     * Safe to call on every post: creating a channel whose id already exists keeps the importance
     * the user has set and only updates its name and description.
     */
    fun ensureChannels() {
        val manager = context.getSystemService(NotificationManager::class.java)

        manager.createNotificationChannels(
            listOf(
                NotificationChannel(
                    CHANNEL_REMINDERS,
                    "Appointments & reminders",
                    NotificationManager.IMPORTANCE_DEFAULT
                ),
                NotificationChannel(
                    CHANNEL_SAFETY,
                    "Clinical safety alerts",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Urgent safety alerts generated from BioSphere clinical workflows"
                }
            )
        )
    }

    /**
     * Below API 33 (TIRAMISU) there is no POST_NOTIFICATIONS runtime permission, so only the
     * app-level enabled switch is checked.
     */
    fun canPost(): Boolean {
        val runtimePermission =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

        return runtimePermission &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun post(
        item: BioSphereNotification,
        arabic: Boolean? = null
    ) {
        // Runs before the permission check, so the channels exist even when this post is skipped.
        ensureChannels()

        if (!canPost()) return

        val openApp = Intent(
            context,
            MainActivity::class.java
        ).apply {
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // Same request code as the notification id, so FLAG_UPDATE_CURRENT reuses the
        // PendingIntent for a repeated item id.
        val pendingIntent = PendingIntent.getActivity(
            context,
            item.id.hashCode(),
            openApp,
            PendingIntent.FLAG_IMMUTABLE or
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // URGENT and EMERGENCY go to the high-importance safety channel with alarm category; every
        // other severity goes to reminders.
        val safety =
            item.severity == NotificationSeverity.URGENT ||
            item.severity == NotificationSeverity.EMERGENCY

        // An explicit argument wins; if it is null, only a stored language of exactly "ar" selects
        // Arabic, and a missing value defaults to "en".
        val isArabic =
            arabic ?: (
                context
                    .getSharedPreferences("biosphere_language", Context.MODE_PRIVATE)
                    .getString("language", "en") == "ar"
            )

        val builder = NotificationCompat.Builder(
            context,
            if (safety) CHANNEL_SAFETY else CHANNEL_REMINDERS
        )
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(
                if (isArabic) item.titleAr else item.titleEn
            )
            .setContentText(
                if (isArabic) item.bodyAr else item.bodyEn
            )
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    if (isArabic) item.bodyAr else item.bodyEn
                )
            )
            .setPriority(
                if (safety) {
                    NotificationCompat.PRIORITY_HIGH
                } else {
                    NotificationCompat.PRIORITY_DEFAULT
                }
            )
            .setCategory(
                if (safety) {
                    NotificationCompat.CATEGORY_ALARM
                } else {
                    NotificationCompat.CATEGORY_REMINDER
                }
            )
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // Ids with equal hashes overwrite each other's notification.
        NotificationManagerCompat.from(context).notify(
            item.id.hashCode(),
            builder.build()
        )
    }

    fun cancelAll() {
        NotificationManagerCompat.from(context).cancelAll()
    }

    companion object {
        const val CHANNEL_REMINDERS =
            "biosphere_reminders"

        const val CHANNEL_SAFETY =
            "biosphere_safety"
    }
}
