/*
 * Renders MainExperienceScreen directly with a real HealthAppViewModel signed in to StandInServer.
 * The navigation callbacks only append a tag to `opened`, so tests can assert which entries fired
 * and in what order. show() seeds the server with the fixture account and a second account, runs
 * optional view-model steps before the sign-in, then composes in the given mode. Tests drive the
 * cards by text and check data given to Hosts (Health Connect records, a watch PPG file, a
 * health-data payload) and data from the server.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.model.WearableCloudSyncState
import ai.biosphere.health.raw.RawWatchRepository
import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.viewmodel.HealthAppViewModel
import ai.biosphere.health.viewmodel.patientApp
import ai.biosphere.health.viewmodel.patientLogOut
import ai.biosphere.health.viewmodel.patientServer
import ai.biosphere.health.viewmodel.patientSignIn
import ai.biosphere.stubs.hosts.Hosts
import ai.biosphere.stubs.server.StandInServer
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MainExperienceScreen on the real view model, signed in against the stand-in server.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Collects callback tags in call order.
     */
    private val opened = mutableListOf<String>()
    /**
     * Every seeded time derives from this instant; the appointment is set two days after it.
     */
    private val now = Instant.now().minusSeconds(600)
    /**
     * The JSON fixture for the signed-in account holds one scheduled appointment, one active
     * medication and two records. The clinic snapshot test reads all of these.
     */
    private val ann = """{"email":"ann@x.test","password":"secret123",
        "appointments":[{"id":"a1","title":"Cardiology review","startsAt":"${now.plus(Duration.ofDays(2))}","clinician":"Dr. Noor","status":"scheduled"}],
        "medications":[{"id":"m1","name":"Aspirin","dose":"81 mg","frequency":"daily","times":["08:00"],"active":true}],
        "records":[{"id":"r1","title":"Lipid panel","category":"lab","date":"2026-12-01"},{"id":"r2","title":"Atorvastatin","category":"prescription","date":"2026-12-02"}]}"""
    private lateinit var vm: HealthAppViewModel

    /**
     * before runs on the new view model ahead of patientSignIn, so a test can act as the second
     * account first.
     */
    private fun show(mode: String = "patient", before: HealthAppViewModel.() -> Unit = {}) {
        patientServer(ann, "bob@x.test")
        vm = HealthAppViewModel(patientApp).apply { before(); patientSignIn("ann@x.test") }
        val language = LanguageController(rule.activity)
        rule.setContent {
            // The callbacks in order are profile, notifications, emergency, triage, nurse and
            // video, followed by the mode.
            MainExperienceScreen(vm, language, { opened += "profile" }, { opened += "notifications" }, { opened += "emergency" },
                { opened += "triage" }, { opened += "nurse" }, { opened += "video" }, mode)
        }
    }

    /**
     * Polls every 20 ms on the idle UI thread and throws "timed out" after 20 s.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!rule.runOnIdle(what)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun tap(text: String) {
        // Waits until an enabled node has the text, because some buttons stay disabled while data
        // loads. onNodeWithText then requires exactly one match.
        until { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).performClick()
    }
    /**
     * Matches by substring, so labels with values appended, such as a code or a time, still count.
     */
    private fun shown(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each dashboard entry records its tag. There are two Emergency nodes and both fire the
     * emergency callback. None of these taps changes the unread count of 2.
     */
    @Test
    fun dashboardActionsNavigateWithUnreadCount() {
        show()
        listOf("AI Triage Chatbot", "Virtual Nurse", "Real Doctor Video Call", "Profile").forEach(::tap)
        rule.onAllNodesWithText("Emergency").onFirst().performClick()
        rule.onAllNodesWithText("Emergency").onLast().performClick()
        // The label is built from the live count and must match the displayed text exactly.
        tap("Notifications (${vm.unreadNotificationCount})")
        assertEquals(listOf("triage", "nurse", "video", "profile", "emergency", "emergency", "notifications"), opened)
        assertEquals(2, vm.unreadNotificationCount)
    }

    /**
     * With no data given to Hosts.samsungHealth, the card shows its read failure. After one
     * HEART_RATE point is supplied, Retry loads it and the error text goes away.
     */
    @Test
    fun samsungHealthCardFailsThenRetryLoads() {
        show()
        shown("Samsung Health could not be read.")
        Hosts.samsungHealth("""{"granted":["HEART_RATE"],"points":[{"type":"HEART_RATE","start":"$now","HEART_RATE":72}]}""")
        tap("Retry")
        shown("Heart rate: 72 bpm")
        rule.onNodeWithText("Samsung Health could not be read.").assertDoesNotExist()
    }

    /**
     * In before, the second account creates a code and logs out, so the main account can accept
     * that code later. The flow creates an own code, is refused on an unknown code, accepts the
     * real one, then stops sharing.
     */
    @Test
    fun parentCareCreatesAcceptsAndRevokesCodes() {
        lateinit var code: String
        show {
            patientSignIn("bob@x.test")
            // createParentCareCode suspends, so runBlocking waits for it. patientId must be set,
            // which it is right after the second account's sign-in.
            code = runBlocking { createParentCareCode(patientId!!, "Dad") }
            patientLogOut()
        }
        tap("Create code")
        rule.onNode(hasSetTextAction()).performTextInput("Mum")
        tap("Send")
        shown("Your code: ")
        tap("Enter code")
        rule.onNode(hasSetTextAction()).performTextInput("NOPE-0000")
        tap("Send")
        // A refused code shows the server's reason and leaves the editor open.
        shown("Invitation code not found or expired")
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(code)
        tap("Send")
        shown("bob")
        tap("Stop sharing")
        // The second "Stop sharing" node, the last one, confirms the first tap.
        rule.onAllNodesWithText("Stop sharing").onLast().performClick()
        // Sharing has ended once the shared account's name is gone from the screen.
        until { rule.onAllNodesWithText("bob").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Health Connect is given one heart-rate record from a watch device. The order of steps
     * matters: the grant is prepared first, Allow access launches the request, and
     * answerPermissions delivers the result. The test then waits until the cloud sync reaches
     * SYNCED.
     */
    @Test
    fun smartBandAsksHealthConnectThenSyncsToCloud() {
        val watch = Metadata.autoRecorded(Device(Device.TYPE_WATCH, "Samsung", "Galaxy Watch7"))
        Hosts.healthConnect(listOf(HeartRateRecord(now, null, now.plusSeconds(60), null, listOf(HeartRateRecord.Sample(now, 72)), watch)))
        show()
        rule.onAllNodesWithText("Measurements").onFirst().performClick()
        shown("Permission needed")
        Hosts.userAllows(vm.healthPermissions)
        tap("Allow access")
        Hosts.answerPermissions()
        until { vm.wearableCloudSyncState == WearableCloudSyncState.SYNCED }
        shown("Synced to your patient account")
        shown("Heart rate: 72 bpm")
        shown("Samsung Galaxy Watch7")
    }

    @Test
    fun smartBandUploadsTheWatchPpg() {
        // Clears the RawWatchRepository singleton so this test's view model does not reuse one
        // from an earlier test.
        RawWatchRepository::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }
        val t0 = now.toEpochMilli()
        // Writes 50 PPG records spaced 40 ms apart as one JSONL file.
        Hosts.watchSignal("ppg.jsonl", (0 until 50).joinToString("") {
            """{"timestamp_ms":${t0 + 40 * it},"values":{"PPG_GREEN":${1000 + it},"PPG_RED":900,"PPG_IR":800}}""" + "\n"
        })
        show()
        repeat(2) { rule.onAllNodesWithText("Measurements").onFirst().performClick() }
        tap("Refresh measurements")
        tap("Health Connect")
        tap("Upload latest watch PPG")
        // The upload ends with a receipt. Its sampleCount of 50 matches the records written.
        until { vm.rawSignalPipeline.lastReceipt != null }
        assertEquals(50L, vm.rawSignalPipeline.lastReceipt?.sampleCount)
        shown("PPG: Connected")
    }

    /**
     * Tapping AI Triage records nothing. The three Start buttons record triage, triage and nurse,
     * and Start Call records video.
     */
    @Test
    fun aiEntriesOpenTheirScreens() {
        show()
        tap("AI Triage")
        rule.onAllNodesWithText("Start").apply { get(0).performClick(); get(1).performClick(); get(2).performClick() }
        tap("Start Call")
        assertEquals(listOf("triage", "triage", "nurse", "video"), opened)
    }

    @Test
    fun clinicModeOpensOnTheClinicSnapshot() {
        show("clinic")
        // The appointment line ends with a separator followed by a formatted time, so only the
        // prefix is matched.
        shown("Cardiology review · ")
        shown("Aspirin · 81 mg · daily")
        shown("Lipid panel · 2026-12-01")
        shown("Atorvastatin · 2026-12-02")
        shown("Synced with your BioSphere patient account")
    }

    /**
     * Prevention shows no result at first. After a 128 bpm heart_rate vital is seeded for the same
     * account, Refresh must show a risk score.
     */
    @Test
    fun preventionRefreshShowsNewRiskPredictions() {
        show()
        tap("Prevention")
        rule.onAllNodesWithText("No result yet.").onFirst().assertExists()
        StandInServer.seed("""{"email":"ann@x.test","password":"secret123","vitals":[{"type":"heart_rate","value":128,"unit":"bpm","measuredAt":"$now","source":"device"}]}""")
        tap("Refresh")
        shown("Risk Score: ")
    }
}
