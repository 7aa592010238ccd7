/*
 * Turns a clinic snapshot into AlarmManager alarms, and posts a notification when one fires.
 * schedule first clears the previous reminders. It then sets a one-shot alarm for each future
 * scheduled appointment and a daily repeating alarm for each time of each active medication, and
 * saves every reminder id in private preferences. cancelAll reads those stored ids back, rebuilds
 * the matching PendingIntents and cancels them, so the stored set is what links one schedule call
 * to the next. Each alarm broadcasts to ReminderReceiver, which turns the intent's extras into a
 * REMINDER notification.
 */
package ai.biosphere.health.data

import ai.biosphere.health.model.BioSphereNotification
import ai.biosphere.health.model.ClinicSnapshot
import ai.biosphere.health.model.NotificationSeverity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Reminders of the snapshot's upcoming appointments (an hour before) and of its active
 * medications' daily times, as inexact alarms that post on the reminder channel.
 */
class ReminderScheduler(context: Context) {
    private val context = context.applicationContext
    private val alarmManager = context.getSystemService(AlarmManager::class.java)
    /**
     * Keeps the ids from the last schedule call, so cancelAll still finds them from a new instance
     * or after the process restarts.
     */
    private val prefs = context.getSharedPreferences("biosphere_reminders", Context.MODE_PRIVATE)

    /** Replaces every earlier reminder with those of this snapshot. */
    @Synchronized
    fun schedule(snapshot: ClinicSnapshot) {
        // Clearing first makes schedule a full replacement: items dropped from the snapshot lose
        // their alarms. The nested call works because the @Synchronized monitor on this instance
        // is reentrant.
        cancelAll()
        val now = Instant.now()
        val ids = mutableSetOf<String>()
        snapshot.appointments
            .filter { it.status.equals("scheduled", ignoreCase = true) }
            .forEach { appointment ->
                val startsAt = runCatching { OffsetDateTime.parse(appointment.startsAt).toInstant() }.getOrNull() ?: return@forEach
                if (!startsAt.isAfter(now)) return@forEach
                val time = DateTimeFormatter.ofPattern("MMM d, HH:mm").withZone(ZoneId.systemDefault()).format(startsAt)
                val id = "reminder-appointment-${appointment.id}"
                val what = appointment.specialty ?: appointment.title
                val intent = reminderIntent(id, "Appointment reminder", "تذكير بموعد", "$what • $time", "$what • $time")
                // Every PendingIntent uses request code 0, yet they stay distinct because intent
                // matching compares the per-id data URI. A repeated id replaces its earlier alarm
                // instead of adding a second one.
                val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // Fires one hour before the start, or right away if that moment has passed. For a
                // start 30 minutes from now, start minus one hour is earlier than now, so now is
                // used.
                alarmManager.set(AlarmManager.RTC_WAKEUP, maxOf(startsAt.minus(Duration.ofHours(1)), now).toEpochMilli(), pending)
                ids += id
            }
        snapshot.medications.filter { it.active }.forEach { medication ->
            medication.times.forEach { value ->
                val time = runCatching { LocalTime.parse(value) }.getOrNull() ?: return@forEach
                // The first firing is today's occurrence of the time in the device zone, moved to
                // tomorrow if it is not after now. For example, "08:00" scheduled at 09:00 first
                // fires at 08:00 the next day and then roughly daily.
                var next = LocalDate.now().atTime(time).atZone(ZoneId.systemDefault()).toInstant()
                if (!next.isAfter(now)) next = next.plus(Duration.ofDays(1))
                val id = "reminder-medication-${medication.id}-$value"
                val body = "${medication.name} ${medication.dose} • $value"
                val intent = reminderIntent(id, "Medication reminder", "تذكير بالدواء", body, body)
                val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.toEpochMilli(), AlarmManager.INTERVAL_DAY, pending)
                ids += id
            }
        }
        // commit writes synchronously, so the next cancelAll sees exactly these ids. When nothing
        // qualified, an empty set is stored.
        prefs.edit().putStringSet(KEY_IDS, ids).commit()
    }

    @Synchronized
    fun cancelAll() {
        // With FLAG_NO_CREATE, ids whose PendingIntent no longer exists give null and are skipped.
        // Only component and data take part in the match, not extras.
        prefs.getStringSet(KEY_IDS, emptySet()).orEmpty().forEach { id ->
            PendingIntent.getBroadcast(context, 0, Intent(context, ReminderReceiver::class.java).setData(reminderUri(id)), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE)
                ?.let { alarmManager.cancel(it); it.cancel() }
        }
        prefs.edit().remove(KEY_IDS).commit()
    }

    private fun reminderIntent(id: String, titleEn: String, titleAr: String, bodyEn: String, bodyAr: String): Intent =
        Intent(context, ReminderReceiver::class.java)
            .setData(reminderUri(id))
            .putExtra("id", id)
            .putExtra("titleEn", titleEn)
            .putExtra("titleAr", titleAr)
            .putExtra("bodyEn", bodyEn)
            .putExtra("bodyAr", bodyAr)

    private fun reminderUri(id: String): Uri = Uri.fromParts("biosphere-reminder", id, null)

    private companion object {
        const val KEY_IDS = "ids"
    }
}

/** Posts a reminder when its alarm goes off. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id extra returns from onReceive before anything is posted. The other extras
        // fall back to empty text.
        BioSphereSystemNotifications(context).post(
            BioSphereNotification(
                id = intent.getStringExtra("id") ?: return,
                titleEn = intent.getStringExtra("titleEn").orEmpty(),
                titleAr = intent.getStringExtra("titleAr").orEmpty(),
                bodyEn = intent.getStringExtra("bodyEn").orEmpty(),
                bodyAr = intent.getStringExtra("bodyAr").orEmpty(),
                severity = NotificationSeverity.REMINDER,
                sourceRoute = "clinic",
            )
        )
    }
}
