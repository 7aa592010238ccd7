/*
 * Exercises the import rules of SessionArchive and UnifiedArchive directly on files in a temporary
 * folder. Two transfers are refused with an IOException: one whose expected digest differs from
 * the archive's SHA-256, and a unified archive lacking a stream that its metadata counts. Both
 * refusals leave the history folder empty. The matching-digest path is also run, and the kept
 * folder records that digest in transfer.sha256.
 */
package ai.biosphere.health.raw

import ai.biosphere.rawbridge.SessionArchive
import ai.biosphere.rawbridge.UnifiedArchive
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric supplies the real org.json the archives read.
@RunWith(RobolectricTestRunner::class)
class RawCaptureArchiveRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val heart = """{"timestamp_ms":1700000000000,"values":{"HEART_RATE":72,"HEART_RATE_STATUS":1}}"""
    /**
     * Builds the unified metadata.json around a counts map. The second test shows receive checks
     * each counted stream against the archive's entries.
     */
    private fun metadata(counts: JSONObject) =
        JSONObject().put("schema", 1).put("mode", "hr").put("state", "stopped").put("counts", counts).put("start_epoch_ms", 1).toString()

    @Test
    fun aWrongDigestIsRefusedBeforeAnythingIsKept() {
        val history = tmp.newFolder("history")
        // The length matches a hex SHA-256 digest, but the value differs from the archive's real
        // digest.
        val wrong = "0".repeat(64)
        val ecg = tmp.newFolder("sdk_ecg_1700000000000")
        File(ecg, "ecg.csv").writeText("timestamp_ms,ecg_mv,lead_off,sequence,ppg_green\n1700000000000,0.1,0,1,\n")
        File(ecg, "metadata.json").writeText("""{"mode":"ecg","count":1}""")
        val csvZip = SessionArchive.create(ecg, "ecg")
        assertEquals("SHA-256 mismatch; transfer not imported", assertThrows(IOException::class.java) {
            // Arguments: the history folder, the session name, the mode, a count of 1, the
            // expected digest and the ZIP bytes.
            SessionArchive.receive(history, ecg.name, "ecg", 1, wrong, csvZip.inputStream())
        }.message)
        val hr = tmp.newFolder("unified_hr_1700000000000_0a1b2c3d")
        File(hr, "heart_rate.jsonl").writeText(heart + "\n")
        File(hr, "metadata.json").writeText(metadata(JSONObject().put("heart_rate", 1)))
        val zip = UnifiedArchive.create(hr)
        assertEquals("Unified checksum mismatch", assertThrows(IOException::class.java) {
            UnifiedArchive.receive(history, hr.name, wrong, zip.inputStream())
        }.message)
        // Neither refused archive created a folder in history.
        assertEquals(0, history.list()!!.size)
        val digest = SessionArchive.sha256(zip)
        // The same sha256 helper computes the digest for a unified ZIP. receive returns the kept
        // folder, whose transfer.sha256 holds exactly that digest.
        assertEquals(digest, File(UnifiedArchive.receive(history, hr.name, digest, zip.inputStream()), "transfer.sha256").readText())
    }

    @Test
    fun anArchiveMissingAStreamOfItsCountsIsRefused() {
        val zip = tmp.newFile("transfer.zip")
        // A ZIP is built by hand whose metadata counts heart_rate and spo2 but which contains only
        // heart_rate.jsonl.
        ZipOutputStream(zip.outputStream()).use { out ->
            mapOf("metadata.json" to metadata(JSONObject().put("heart_rate", 1).put("spo2", 1)), "heart_rate.jsonl" to heart).forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()); out.closeEntry()
            }
        }
        val history = tmp.newFolder("history")
        assertEquals("Missing stream: spo2", assertThrows(IOException::class.java) {
            // The digest is computed from this ZIP, so the refusal can only come from the missing
            // spo2 stream.
            UnifiedArchive.receive(history, "unified_hr_1700000000000_0a1b2c3d", SessionArchive.sha256(zip), zip.inputStream())
        }.message)
        assertEquals(0, history.list()!!.size)
    }
}
