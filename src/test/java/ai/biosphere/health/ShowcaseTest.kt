/*
 * Drives MainActivity's Compose screens under Robolectric against StandInServer. Each test taps
 * visible texts, types into fields picked by their position and waits until an expected text
 * appears. Some tests set up server state directly over HTTP with the account's bearer token, then
 * tap Refresh so the app shows it. Document pickers and creators are answered through the activity
 * shadow's pending result intent. Before every test the server is started and the
 * RawWatchRepository singleton is cleared, so each test begins with no watch state.
 */
package ai.biosphere.health

import ai.biosphere.health.raw.RawWatchRepository
import ai.biosphere.stubs.hosts.Hosts
import ai.biosphere.stubs.server.StandInServer
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The showcase's jobs from MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class ShowcaseTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * nanoTime makes the address differ between test instances, so each test works with an account
     * of its own.
     */
    private val email = "p${System.nanoTime()}@x.test"

    @Before
    fun server() {
        StandInServer.start()
        // The repository is a process singleton; each Robolectric test has a fresh application.
        RawWatchRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Polls for up to 10 seconds until at least one node matches. onNode expects exactly one
        // match when it is acted on, so a text shown twice makes the tap or check fail.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(hasText(text, substring))
    }
    private fun tap(text: String) = node(text).performClick()
    /**
     * Indexes all text-settable nodes in semantics order. Callers rely on the screen's field
     * order: on the signed-in screen, 0 and 1 are the record fields and 2 is the triage text.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    private fun register(address: String = email) = runBlocking {
        // The password is the same fixed "secret123" that signIn types. The token is read from the
        // register response.
        request("/api/auth/mobile/register", body = JSONObject().put("email", address).put("password", "secret123"))
    }.getString("token")

    /** Signs in from the home; a [token] given means the account exists already. */
    private fun signIn(address: String = email, token: String = register(address)): String {
        // The default token argument is evaluated before this line, so the account already exists
        // when the form is submitted.
        tap("Account")
        field(0).performTextInput(address)
        field(1).performTextInput("secret123")
        tap("Sign in")
        // Waiting here means callers always start from the signed-in screen.
        node("Signed in as $address")
        return token
    }

    @Test
    fun homeOpensEachPart() {
        tap("Patient app")
        node("Secure patient access")
        back()
        tap("Demo")
        node("Get started")
        back()
        tap("Account")
        node("Continue with Google")
        back()
        node("Patient app")
    }

    @Test
    fun createsAnAccount() {
        tap("Account")
        field(0).performTextInput(email)
        field(1).performTextInput("secret123")
        tap("Create account")
        node("Signed in as $email")
    }

    @Test
    fun signInShowsFeedbackForAnEmptyFieldAndAWrongPassword() {
        register()
        tap("Account")
        tap("Sign in")
        node("Enter your email and password.")
        field(0).performTextInput(email)
        field(1).performTextInput("wrong-password")
        tap("Sign in")
        node("Wrong email or password.")
        field(1).performTextReplacement("secret123")
        tap("Sign in")
        node("Signed in as $email")
    }

    @Test
    fun googleSignInExchangesTheRedirect() {
        tap("Account")
        tap("Continue with Google")
        Hosts.openBrowser()
        node("Signed in as google.user@biosphere.test")
    }

    @Test
    fun refreshShowsTheAccountsState() {
        val token = signIn()
        // The entry is created after sign-in, outside the app, so it shows only after Refresh.
        runBlocking { request("/api/entries", token, JSONObject().put("kind", "record").put("data", JSONObject().put("title", "Lab visit"))) }
        tap("Refresh")
        node("record: Lab visit")
    }

    @Test
    fun requestsAnAppointment() {
        signIn()
        val doctor = BioSphereDemoGraph.doctors.first()
        tap("Request appointment")
        node("Choose a time for the appointment.")
        tap(doctor.times.first())
        tap("Request appointment")
        node("Appointment requested. Your care team will confirm it.")
        // A substring match is used because the listed line contains the doctor's name, specialty
        // and chosen time joined by ", ".
        node("appointment: ${doctor.name}, ${doctor.specialty}, ${doctor.times.first()}", substring = true)
    }

    @Test
    fun savesARecord() {
        signIn()
        field(0).performTextInput("Blood test")
        field(1).performTextInput("Normal")
        tap("Save record")
        node("Record saved.")
        node("record: Blood test, Normal")
    }

    @Test
    fun submitsATriageIntake() {
        signIn()
        // Index 2 skips the two record fields that come before the triage field.
        field(2).performTextInput("Headache since morning")
        tap("Submit triage intake")
        node("Triage request submitted.")
        node("intake: Headache since morning")
    }

    @Test
    fun uploadsAnAttachmentAndListsIt() {
        uploadScan()
    }

    /** Signs in, attaches scan.txt to a new record and sees it listed; returns the account's token. */
    private fun uploadScan(): String {
        val token = signIn()
        // On this fresh account, an entry with empty data is listed as "record 1", which is tapped
        // next.
        runBlocking { request("/api/entries", token, JSONObject().put("kind", "record").put("data", JSONObject())) }
        tap("Refresh")
        tap("record 1")
        tap("Attach document")
        // "hello" is 5 bytes, which is why the check below expects "scan.txt (5 bytes)".
        val file = File(rule.activity.cacheDir, "scan.txt").apply { writeText("hello") }
        // This must follow "Attach document", which starts the picker request that answer
        // consumes.
        answer(Uri.fromFile(file))
        node("scan.txt (5 bytes)")
        return token
    }

    @Test
    fun savesAnAttachmentToAFile() {
        val token = signIn()
        val entry = runBlocking { request("/api/entries", token, JSONObject().put("kind", "record").put("data", JSONObject())) }
        val upload = URL("${System.getProperty("biosphere.authPortal")}/api/entries/${entry.getString("id")}/attachments?name=a.txt")
            .openConnection() as HttpURLConnection
        // Enabling output makes HttpURLConnection send a POST with the raw bytes as the body.
        upload.doOutput = true
        upload.setRequestProperty("Authorization", "Bearer $token")
        upload.outputStream.use { it.write("stored bytes".toByteArray()) }
        // Confirms the attachment exists on the server before the app is refreshed.
        assertEquals(200, upload.responseCode)
        tap("Refresh")
        tap("record 1")
        tap("Save")
        val target = Uri.parse("content://documents/copy.txt")
        val written = ByteArrayOutputStream()
        // Bytes the app writes to this content URI are captured in `written`, so the test can
        // compare them after saving.
        shadowOf(rule.activity.contentResolver).registerOutputStream(target, written)
        answer(target)
        node("Attachment saved.")
        assertEquals("stored bytes", written.toString())
    }

    @Test
    fun showsTheWatchSessionSummary() {
        // One JSONL line with a single HEART_RATE value, which the summary later reports as "HR ·
        // 1 samples".
        Hosts.watchSignal("heart_rate.jsonl", """{"timestamp_ms":1700000000000,"values":{"HEART_RATE":72}}""" + "\n")
        val watch = RawWatchRepository.get(rule.activity)
        // The watch packs the session on its own thread; a later sync picks it up from the data layer.
        rule.waitUntil(20_000) {
            // A new sync starts only when none is running. The loop polls for up to 20 seconds
            // until at least one recording arrives.
            if (!watch.state.value.syncing) watch.sync()
            watch.state.value.recordings.isNotEmpty()
        }
        signIn()
        // The expected count comes from the repository itself, so the text matches however many
        // sessions were synced.
        node("${watch.state.value.recordings.size} sessions, ", substring = true)
        node("HR · 1 samples · ", substring = true)
    }

    @Test
    fun logOutLeavesTheAccountArea() {
        val token = uploadScan()
        tap("Log out")
        node("Patient app")
        tap("Account")
        node("Continue with Google")
        back()
        // Another account sees none of the first one's attachments; the first sees them again on its entry.
        signIn("other-$email")
        // Counts matches directly instead of calling node, which would wait for a text that must
        // stay absent.
        assertEquals(0, rule.onAllNodes(hasText("scan.txt", substring = true)).fetchSemanticsNodes().size)
        tap("Log out")
        node("Patient app")
        // Passing the saved token skips registering the first address again.
        signIn(email, token)
        tap("record 1")
        node("scan.txt (5 bytes)")
    }

    /** Answers the app's last document picker or creator with this file. */
    private fun answer(uri: Uri) = rule.runOnUiThread {
        val shadow = shadowOf(rule.activity)
        // Takes the activity's pending started-for-result intent and answers it with RESULT_OK and
        // the given URI as data.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}
