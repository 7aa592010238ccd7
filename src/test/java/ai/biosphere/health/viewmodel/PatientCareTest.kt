/*
 * Checks the care features a signed-in patient reaches through HealthAppViewModel against
 * StandInServer: profile sync, clinic data with its reminders and notifications, vital-driven risk
 * predictions, wearable and raw-signal uploads, triage chat with safety escalation, and care links
 * between accounts. Each test starts from signedIn, which seeds accounts and signs in the default
 * email, so assertions see the state after the initial loads. A test that needs profile,
 * appointment, medication or vital data seeds a JSON account instead of a bare email. Device hosts
 * such as Health Connect are filled through Hosts before sign-in when the initial loads must see
 * them.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.data.HealthConnectManager
import ai.biosphere.health.data.SamsungDashboardSnapshot
import ai.biosphere.health.data.SamsungMeasurement
import ai.biosphere.health.model.ClinicLoadState
import ai.biosphere.health.model.RawSignalBatch
import ai.biosphere.health.model.RawSignalType
import ai.biosphere.health.model.RiskModelType
import ai.biosphere.health.model.TriageConnectivityState
import ai.biosphere.health.model.WearableCloudSyncState
import ai.biosphere.stubs.hosts.Hosts
import ai.biosphere.stubs.server.StandInServer
import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Percentage
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PatientCareTest {
    private fun signedIn(vararg accounts: String = arrayOf("ann@x.test")): HealthAppViewModel {
        patientServer(*accounts)
        return HealthAppViewModel(patientApp).apply { patientSignIn("ann@x.test") }
    }

    @Test fun profileLoadsAndSaves() {
        val vm = signedIn("""{"email":"ann@x.test","password":"secret123","profile":{"full_name":"Ann Lee","age":40,"sex":"female"}}""")
        assertEquals("Ann Lee", vm.generalInfo.fullName)
        // The seed's sex of female is expected back as Female in gender.
        assertEquals("Female", vm.generalInfo.gender)
        // Clearing age must fail validation with the message checked below.
        vm.saveGeneralInfo(vm.generalInfo.copy(age = ""))
        // This waits for the state to leave SAVING rather than for a given outcome, so it ends on
        // success or failure alike.
        patientAwait { vm.profileSyncState != ProfileSyncState.SAVING }
        assertEquals("Age is required before saving your profile", vm.profileSyncMessage)
        vm.saveGeneralInfo(vm.generalInfo.copy(age = "41", city = "Doha"))
        patientAwait { vm.profileSyncState != ProfileSyncState.SAVING }
        assertEquals("Profile saved to your BioSphere account.", vm.profileSyncMessage)
        // A fresh view model starts from the stored session, so the city and age must come back
        // from persisted data.
        val restored = HealthAppViewModel(patientApp).apply { patientSettled() }
        assertEquals("Doha", restored.generalInfo.city)
        assertEquals("41", restored.generalInfo.age)
    }

    @Test fun clinicSnapshotSchedulesReminders() {
        // Granted so the fired reminder is allowed to post.
        shadowOf(patientApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Whole seconds let the expected trigger below match exactly in epoch milliseconds.
        val at = Instant.now().plus(Duration.ofDays(2)).truncatedTo(ChronoUnit.SECONDS)
        val vm = signedIn("""{"email":"ann@x.test","password":"secret123",
            "appointments":[{"id":"a1","title":"Cardiology review","startsAt":"$at","clinician":"Dr. Noor","specialty":"Cardiology","status":"scheduled"}],
            "medications":[{"id":"m1","name":"Aspirin","dose":"81 mg","frequency":"daily","times":["08:00"],"active":true}]}""")
        assertEquals(ClinicLoadState.READY, vm.clinicState)
        assertEquals("Dr. Noor", vm.clinicSnapshot.appointments.single().clinician)
        // One notification for the appointment and one for active medications, both routed to
        // clinic.
        assertEquals(setOf("clinic-upcoming-a1", "clinic-active-medications"), vm.appNotifications.map { it.id }.toSet())
        assertTrue(vm.appNotifications.all { it.sourceRoute == "clinic" })
        val alarms = shadowOf(patientApp.getSystemService(AlarmManager::class.java))
        // Two alarms are expected; exactly one triggers an hour before the appointment, so an
        // appointment at 10:00 gives 09:00 in epoch milliseconds.
        assertEquals(2, alarms.scheduledAlarms.size)
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.triggerAtTime == at.minus(Duration.ofHours(1)).toEpochMilli() })
        // Runs the work the fired alarm queued on the main looper, so the notification is posted
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one notification has been posted at this point.
        val posted = shadowOf(patientApp.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("biosphere_reminders", posted.channelId)
        assertEquals("Appointment reminder", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
    }

    @Test fun riskPredictionsFollowTheVitals() {
        val vm = signedIn()
        // With no vitals seeded, the dashboard has no predictions and no error.
        assertTrue(vm.riskDashboard.predictions.isEmpty())
        assertNull(vm.riskDashboard.error)
        // Seeds the same email again, now with a 128 bpm heart rate measured a minute ago.
        StandInServer.seed("""{"email":"ann@x.test","password":"secret123","vitals":[{"type":"heart_rate","value":128,"unit":"bpm","measuredAt":"${Instant.now().minusSeconds(60)}","source":"device"}]}""")
        // Both refreshes are started, then patientSettled waits until the clinic load and the risk
        // load have both finished.
        vm.refreshClinicData()
        vm.refreshRiskPredictions()
        vm.patientSettled()
        // 128 bpm is expected to produce an ARRHYTHMIA prediction and to show as the current heart
        // rate.
        assertTrue(RiskModelType.ARRHYTHMIA in vm.riskDashboard.predictions)
        assertEquals(128, vm.vitals.heartRate)
    }

    @Test fun aLoadThatReturnsAfterTheSessionEndsIsDropped() {
        val vm = signedIn("""{"email":"ann@x.test","password":"secret123","profile":{"full_name":"Ann Lee","age":40,"sex":"female"},
            "appointments":[{"id":"a1","title":"Cardiology review","startsAt":"${Instant.now().plus(Duration.ofDays(2))}","status":"scheduled"}],
            "vitals":[{"type":"heart_rate","value":128,"unit":"bpm","measuredAt":"${Instant.now().minusSeconds(60)}","source":"device"}]}""")
        // Precondition: the initial loads filled both, so any emptiness seen later comes from the
        // session ending.
        assertTrue(vm.clinicSnapshot.appointments.isNotEmpty() && vm.riskDashboard.predictions.isNotEmpty())
        val main = shadowOf(Looper.getMainLooper())
        listOf({ vm.refreshClinicData(force = true) }, { vm.refreshRiskPredictions(force = true) },
            { vm.saveGeneralInfo(vm.generalInfo.copy(city = "Doha")) }).forEach { load ->
            if (!vm.platformAuthenticated) vm.patientSignIn("ann@x.test")
            load()
            // The reply waits on the main looper; the session ends before it is handled.
            val end = System.currentTimeMillis() + 20_000
            while (main.isIdle) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(5) }
            // The session ends while the reply is queued but has not run yet.
            vm.expireAuthenticatedSession("Your BioSphere session expired. Sign in again.")
            // The queued reply runs now; the assertions require it to be ignored, leaving the
            // state that expiry cleared.
            main.idle()
            assertTrue(vm.clinicSnapshot.appointments.isEmpty())
            assertTrue(vm.riskDashboard.predictions.isEmpty())
            // The seed has no city, so an empty city shows the save's reply did not write Doha
            // back.
            assertEquals("", vm.generalInfo.city)
        }
    }

    @Test fun healthConnectSyncUploadsToThePlatform() {
        // Records start ten minutes in the past: a heart rate of 72 and an SpO2 of 97.
        val t = Instant.now().minusSeconds(600)
        val watch = Metadata.autoRecorded(Device(Device.TYPE_WATCH, "Samsung", "Galaxy Watch7"))
        // Health Connect gets the records and every permission HealthConnectManager requires, so
        // the view model finds them granted after sign-in.
        Hosts.healthConnect(listOf(
            HeartRateRecord(t, null, t.plusSeconds(60), null, listOf(HeartRateRecord.Sample(t, 72)), watch),
            OxygenSaturationRecord(t, null, Percentage(97.0), watch),
        ), HealthConnectManager(patientApp).requiredPermissions)
        val vm = signedIn()
        patientAwait { vm.healthPermissionsGranted }
        vm.syncWatch()
        // Waits until the cloud sync, the Health Connect read and the risk reload have all
        // finished.
        patientAwait { vm.wearableCloudSyncState != WearableCloudSyncState.SYNCING && !vm.healthConnectSyncing && !vm.riskDashboard.loading }
        assertEquals(WearableCloudSyncState.SYNCED, vm.wearableCloudSyncState)
        // The name joins the record metadata's manufacturer and model with a space.
        assertEquals("Samsung Galaxy Watch7", vm.watchInfo.deviceName)
        // 97.0 percent is expected as the integer 97.
        assertEquals(97, vm.vitals.spo2)
        assertTrue(RiskModelType.ARRHYTHMIA in vm.riskDashboard.predictions)
        // Reloading clinic data and finding 72 shows the heart rate reached the platform.
        vm.refreshClinicData()
        vm.patientSettled()
        assertEquals(72, vm.clinicSnapshot.latestVitals.heartRate)
    }

    @Test fun rawSignalUploads() {
        val vm = signedIn()
        val start = Instant.now().minusSeconds(2)
        // 250 Hz for 2 seconds on one channel gives 500 samples; values ramp from 0 to 0.98 in
        // steps of 0.02 and repeat every 50 samples.
        val batch = RawSignalBatch(RawSignalType.ECG, 250.0, listOf("lead_i"), FloatArray(500) { (it % 50) / 50f }, start, start.plusSeconds(2), "Samsung", "Galaxy Watch7")
        // An empty sample array is rejected before upload; the error is checked without waiting,
        // so it must be set synchronously.
        vm.submitRawSignal(batch.copy(samples = FloatArray(0)))
        assertEquals("samples must be interleaved by channel", vm.rawSignalPipeline.error)
        vm.submitRawSignal(batch)
        patientAwait { !vm.rawSignalPipeline.uploading && !vm.riskDashboard.loading }
        // The receipt must count all 500 samples.
        assertEquals(500L, vm.rawSignalPipeline.lastReceipt?.sampleCount)
        assertEquals("ECG waveform stored with verified SHA-256 provenance.", vm.rawSignalPipeline.message)
    }

    @Test fun triageChatTurnsAndSafetyNotification() {
        shadowOf(patientApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val vm = signedIn()
        vm.sendTriageMessage("I have a headache")
        patientAwait { !vm.triageBusy }
        // One user turn, then one reply.
        assertEquals(listOf(true, false), vm.triageMessages.map { it.mine })
        assertEquals(TriageConnectivityState.READY, vm.triageConnectivity)
        // Kept to show that a new assessment opens a different session.
        val first = vm.triageSessionId!!
        vm.newTriageAssessment()
        assertTrue(vm.triageMessages.isEmpty() && vm.triageSessionId == null)
        // This message is expected to escalate to an emergency and raise a safety notification
        // keyed by the new session id.
        vm.sendTriageMessage("Crushing chest pain")
        patientAwait { !vm.triageBusy }
        val second = vm.triageSessionId!!
        assertNotEquals(first, second)
        // The id is triage-safety-, then the session id, then -emergency, and it routes to
        // emergency.
        assertEquals("emergency", vm.appNotifications.single { it.id == "triage-safety-$second-emergency" }.sourceRoute)
        // single() shows that this safety alert is the only system notification posted so far.
        val posted = shadowOf(patientApp.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("biosphere_safety", posted.channelId)
        // The escalated session takes no more turns: the error degrades triage until a retry.
        vm.sendTriageMessage("Hello?")
        patientAwait { !vm.triageBusy }
        assertEquals(TriageConnectivityState.DEGRADED, vm.triageConnectivity)
        assertNotNull(vm.triageError)
        // The test clears the error, then refreshes connectivity and waits out CHECKING before it
        // expects READY.
        vm.clearTriageError()
        assertNull(vm.triageError)
        vm.refreshTriageConnectivity()
        patientAwait { vm.triageConnectivity != TriageConnectivityState.CHECKING }
        assertEquals(TriageConnectivityState.READY, vm.triageConnectivity)
    }

    @Test fun parentCareBetweenTwoAccounts() {
        val vm = signedIn("ann@x.test", "bob@x.test")
        val ann = vm.patientId!!
        // These view model calls are suspend functions, run here with runBlocking; each is made
        // while its owner's account is signed in.
        val code = runBlocking { vm.createParentCareCode(ann, "Mum") }
        vm.patientLogOut()
        vm.patientSignIn("bob@x.test")
        val bob = vm.patientId!!
        runBlocking { vm.acceptParentCareCode(bob, code) }
        vm.patientLogOut()
        vm.patientSignIn("ann@x.test")
        val now = Instant.now()
        // Publishes a heart rate of 71 and an SpO2 of 98; the viewer later reads heartRate 71 from
        // the link's summary.
        runBlocking { vm.publishParentCare(ann, SamsungDashboardSnapshot(SamsungMeasurement(71, now), emptyList(), SamsungMeasurement(98, now), 4200L, null, null, false, false)) }
        vm.patientLogOut()
        vm.patientSignIn("bob@x.test")
        // The first sharing entry is the single link just made.
        val link = runBlocking { vm.loadParentCare(bob) }.getJSONArray("sharing").getJSONObject(0)
        assertEquals(71, link.getJSONObject("summary").getInt("heartRate"))
        // Revoking by the link's id must leave the viewer with no entries.
        runBlocking { vm.revokeParentCare(bob, UUID.fromString(link.getString("id"))) }
        assertEquals(0, runBlocking { vm.loadParentCare(bob) }.getJSONArray("sharing").length())
    }
}
