/*
 * Runs RawCaptureActivity end to end under Robolectric. Tests write signal files through
 * Hosts.watchSignal and tap buttons in the composed lazy list. They then check two things: the
 * status texts on screen and the session folders left under filesDir/raw-recordings. The two rules
 * must run in order: the repository singleton is cleared (order 0) before the activity rule (order
 * 1) launches the activity, so each test's activity starts with no repository instance. Imports
 * and syncs finish asynchronously, so tap, await and sync each poll for up to 10 s. The tests
 * cover CSV session import and refusal, paged multi-session sync, the measurement views, and
 * saving and sharing the transfer ZIP.
 */
package ai.biosphere.health.raw

import ai.biosphere.rawbridge.SessionArchive
import ai.biosphere.stubs.hosts.Hosts
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The paired watch is the hosts stand-in: it records the signal files given here and packs them
// with SessionArchive / UnifiedArchive. A tall screen keeps most of the lazy list composed; taps scroll to their target.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class RawCaptureActivityTest {
    // The repository is a process-wide singleton; each test binds a fresh one to its own application.
    @get:Rule(order = 0) val fresh = object : ExternalResource() {
        // Reflection clears the private "instance" field. set(null, null) only succeeds on a
        // static field, so the receiver is ignored and the next access has to create a new
        // repository.
        override fun before() = RawWatchRepository::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }
    }
    /**
     * Order 1 makes the activity launch after the singleton reset above. Launching earlier would
     * bind the repository left by the previous test.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<RawCaptureActivity>()

    /**
     * Every generated row is an offset from this epoch-millisecond base, so expected times and
     * durations can be written as plain offsets.
     */
    private val t0 = 1_700_000_000_000L
    /**
     * This is a getter because rule.activity only exists once the rule has launched the activity.
     */
    private val history get() = File(rule.activity.filesDir, "raw-recordings")
    /**
     * Builds 50 PPG rows spaced 40 ms apart (25 Hz), covering 0 to 1960 ms after t0. The green
     * values run from 1000 to 1049 with status 0, and the screen later reports them as "50
     * samples".
     */
    private val ppg = "timestamp_ms,green,green_status\n" + (0 until 50).joinToString("\n") { "${t0 + 40L * it},${1000 + it},0" }
    /**
     * Builds ECG rows spaced 2 ms apart (500 Hz) with sequence numbers 1..rows and an empty
     * ppg_green column. ecg(1200), for example, spans 1200 × 2 ms = 2.40 s, which the measurement
     * view reports.
     */
    private fun ecg(rows: Int) = "timestamp_ms,ecg_mv,lead_off,sequence,ppg_green\n" + (0 until rows).joinToString("\n") { "${t0 + 2L * it},0.1,0,${it + 1}," }
    /**
     * Writes name.jsonl holding one record at t0. values is spliced in as raw JSON member text, so
     * callers must pass already-quoted keys.
     */
    private fun stream(name: String, values: String) = Hosts.watchSignal("$name.jsonl", """{"timestamp_ms":$t0,"values":{$values}}""" + "\n")
    /**
     * The lazy list only composes visible items, so the target is first brought into composition
     * by scrolling the scrollable container. The chosen match is then scrolled into view and
     * clicked. index picks one of several nodes that share a label.
     */
    private fun tap(text: String, index: Int = 0) {
        // performScrollToNode throws while no node has the text, for example before an import
        // finishes. runCatching turns that into a false result so waitUntil keeps retrying until
        // 10 s pass.
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }
        rule.onAllNodesWithText(text)[index].performScrollTo().performClick()
    }
    /**
     * Uses substring matching so messages that carry extra details, such as counts or file names,
     * still match.
     */
    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * sessions is the running total of unified_ folders expected in history, not the number added
     * by this call.
     */
    private fun sync(sessions: Int) {
        tap("Sync all sessions")
        // list() returns null while the folder does not exist yet; orEmpty turns that into a count
        // of 0. The second condition waits until the Sync all sessions label is present on screen
        // before the helper returns.
        rule.waitUntil(10_000) { history.list().orEmpty().count { it.startsWith("unified_") } == sessions && rule.onAllNodesWithText("Sync all sessions").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The PPG CSV is valid. The first ECG CSV has a non-numeric ecg_mv value, so that transfer
     * must be refused and must leave no folder. A valid 20-row ECG file then makes the second ECG
     * tap succeed.
     */
    @Test
    fun opensTheWatchStartsBothRecordingsAndImportsOnlySoundOnes() {
        Hosts.watchSignal("ppg.csv", ppg)
        Hosts.watchSignal("ecg.csv", "timestamp_ms,ecg_mv,lead_off,sequence,ppg_green\n$t0,not-a-number,0,1,")
        tap("Open BioSphere on watch")
        tap("Open watch to record Heart & IBI")
        // Idling the main looper runs work posted by the two open taps. The loop waits until
        // exactly two URIs have been recorded.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); Hosts.watchOpened().size == 2 }
        // The general dashboard link comes first, then the one with mode=hr. This matches the
        // order of the two taps.
        assertEquals(listOf("biosphereraw://dashboard", "biosphereraw://dashboard?mode=hr"), Hosts.watchOpened().map { it.toString() })
        tap("ECG · 30s")
        await("Recording transfer not accepted")
        Hosts.watchSignal("ecg.csv", ecg(20))
        tap("ECG · 30s")
        await("Received and verified ECG session from watch.")
        tap("Green PPG · 60s")
        await("Received and verified PPG session from watch.")
        // Three start messages are expected: the refused ECG, the retried ECG and the PPG. A start
        // message is therefore sent even when the later transfer is refused.
        assertEquals(3, Hosts.watchMessages().count { it.startsWith("/biosphere/raw/start {") })
        // The refused archive left nothing behind; each kept one carries its verified digest.
        val kept = history.listFiles()!!.sortedBy { it.name }
        // dropLast(13) removes the 13-digit epoch-millisecond suffix from each folder name.
        // Sorting puts ecg before ppg, and there are only two folders, so the refused ECG attempt
        // left none.
        assertEquals(listOf("sdk_ecg_", "sdk_ppg_"), kept.map { it.name.dropLast(13) })
        kept.forEach { assertEquals(SessionArchive.sha256(File(it, "transfer.zip")), File(it, "transfer.sha256").readText()) }
        // The counts match the rows written: 20 for the retried ECG file and 50 for the PPG file.
        await("20 samples · protocol 1")
        await("50 samples · protocol 1")
        await("Watch capabilities: ecg, ppg")
        rule.onNodeWithText("Last received", substring = true).assertExists()
    }

    /**
     * Before any stream file exists, sync reports the watch offline and shows the empty-list hint.
     * Six stream files are then written one at a time, each followed by a sync, which yields six
     * unified sessions. The list shows five of them until Show more is tapped.
     */
    @Test
    fun syncImportsUnifiedSessionsAndTheListShowsMore() {
        tap("Sync all sessions")
        await("Watch is currently offline")
        await("Save a recording on your watch and tap Sync all sessions.")
        // index + 1 is the cumulative number of unified folders expected after each sync.
        listOf(
            "heart_rate" to "\"HEART_RATE\":72,\"HEART_RATE_STATUS\":1", "spo2" to "\"SPO2\":97,\"STATUS\":2",
            "ppg" to "\"PPG_GREEN\":1000", "ecg" to "\"ECG\":0.25,\"LEAD_OFF\":0", "bia" to "\"BODY_FAT_RATIO\":21",
            "sdk_accelerometer" to "\"ACCELEROMETER_X\":10",
        ).forEachIndexed { index, (name, values) -> stream(name, values); sync(index + 1) }
        // distinct() collapses the repeated sync messages. Only the sync path ran: no recording
        // start was sent.
        assertEquals(listOf("/biosphere/raw/sync"), Hosts.watchMessages().distinct())
        // The list starts with five cards. After Show more it has six, and the button disappears
        // once every session is visible.
        rule.onAllNodesWithText("View measurement & quality").assertCountEquals(5)
        tap("Show more sessions")
        rule.onAllNodesWithText("View measurement & quality").assertCountEquals(6)
        rule.onAllNodesWithText("Show more sessions").assertCountEquals(0)
        // The heart_rate summary is expected on all six cards, so the heart_rate stream written
        // first appears in every later session.
        rule.onAllNodesWithText("heart_rate · HEART_RATE 72, HEART_RATE_STATUS 1").assertCountEquals(6)
    }

    /**
     * Prepares one 1200-row ECG CSV and five one-record JSONL streams. The ECG tap imports a CSV
     * session, and sync(1) imports a single unified session holding the five streams.
     */
    @Test
    fun exploresASessionAndShowsEachMeasurementView() {
        Hosts.watchSignal("ecg.csv", ecg(1200))
        stream("heart_rate", "\"HEART_RATE\":72,\"HEART_RATE_STATUS\":1,\"IBI_LIST\":[830],\"IBI_STATUS_LIST\":[0]")
        stream("spo2", "\"SPO2\":97,\"HEART_RATE\":71,\"STATUS\":2,\"ACCURACY_FLAG\":1")
        stream("ppg", "\"PPG_GREEN\":1000,\"PPG_RED\":900,\"PPG_IR\":800,\"GREEN_STATUS\":0,\"RED_STATUS\":0,\"IR_STATUS\":0")
        stream("sdk_accelerometer", "\"ACCELEROMETER_X\":10,\"ACCELEROMETER_Y\":20,\"ACCELEROMETER_Z\":4000")
        stream("ecg", "\"ECG\":0.25,\"LEAD_OFF\":0,\"SEQUENCE\":1")
        tap("ECG · 30s")
        await("Received and verified ECG session from watch.")
        sync(1)
        // The session explorer shows the ecg stream value from the JSONL record. Tapping spo2
        // below switches it to that stream.
        tap("Explore session")
        await("ECG = 0.25")
        tap("spo2")
        await("SPO2 = 97")
        tap("← Back")
        // The CSV session was recorded now and lists first; the unified one starts at t0.
        tap("View measurement & quality", 1)
        // Each stream holds a single record, hence "1 original samples". The other labels are the
        // per-stream sections of the unified measurement view.
        listOf("1 original samples", "Heart rate & beat intervals", "Last completed oxygen result", "PPG · three channels",
            "Watch accelerometer · Samsung SDK").forEach(::await)
        tap("← Back")
        tap("View measurement & quality", 0)
        await("Signal quality · ECG CSV")
        // 1200 rows at 2 ms spacing give 2.40 s at the nominal 500 Hz rate.
        await("1200 original samples · 2.40 s · nominal 500 Hz")
        // Switching the display mode changes only the plotted view. The note confirms the
        // filtering is display-only.
        tap("Centered + 50 Hz")
        await("DISPLAY ONLY · same baseline removal + forward/backward 50 Hz notch")
    }

    /**
     * After a PPG import, Save ZIP launches ACTION_CREATE_DOCUMENT. The test answers RESULT_OK
     * with a content URI that is backed by an in-memory stream, so the written bytes must equal
     * transfer.zip. Share must then start a chooser whose SEND intent streams the same bytes.
     */
    @Test
    fun savesAndSharesTheOriginalTransferZip() {
        Hosts.watchSignal("ppg.csv", ppg)
        tap("Green PPG · 60s")
        await("Received and verified PPG session from watch.")
        // single() also asserts that the import produced exactly one session folder.
        val zip = File(history.listFiles()!!.single(), "transfer.zip").readBytes()
        tap("Save ZIP")
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val target = Uri.parse("content://documents/saved.zip")
        val saved = ByteArrayOutputStream()
        // Registers an output stream so that opening target for writing through the content
        // resolver fills `saved`.
        shadowOf(rule.activity.contentResolver).registerOutputStream(target, saved)
        // The result is delivered on the UI thread, where the activity's result callback runs.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target)) }
        await("Original ZIP saved")
        assertArrayEquals(zip, saved.toByteArray())
        tap("Share")
        rule.onAllNodesWithText("Share failed", substring = true).assertCountEquals(0)
        // Skips any other started activities until the chooser is found. The sequence ends at
        // null, so first() throws if no chooser was started.
        val chooser = generateSequence { shadowOf(rule.activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/zip", send.type)
        // The shared URI is read back through the same content resolver and must give the stored
        // transfer.zip bytes unchanged.
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertArrayEquals(zip, rule.activity.contentResolver.openInputStream(shared)!!.use { it.readBytes() })
    }
}
