/*
 * Feeds hand-written ECG CSV and accelerometer JSONL files to EcgSignal.read and
 * AccelerometerSignal.read. It then checks the derived sample times, line breaks, gap and contact
 * counters, quality counts and the display transforms. Rows are built as offsets from t0, so
 * expected seconds are exact multiples of the row spacing.
 */
package ai.biosphere.health.raw

import ai.biosphere.rawbridge.AccelerometerSignal
import ai.biosphere.rawbridge.EcgSignal
import ai.biosphere.rawbridge.SessionArchive
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RawCaptureSignalRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val t0 = 1_700_000_000_000L
    /**
     * Five columns with no explicit packet columns. Files with this header have their packets
     * inferred, as inferredPackets shows.
     */
    private val shortHeader = "timestamp_ms,ecg_mv,lead_off,sequence,ppg_green"
    /**
     * Lines are joined without a trailing newline, so the last row ends the file.
     */
    private fun file(name: String, lines: List<String>) = tmp.newFile(name).apply { writeText(lines.joinToString("\n")) }

    @Test
    fun aSequenceJumpBreaksTheLineAndResumesAtThePacketTime() {
        // Packets of ten samples share a timestamp and sequence number; numbers 3 and 4 are lost.
        val packets = listOf(0 to 1, 20 to 2, 100 to 5, 120 to 6)
        // Forty rows: four packets of ten, at 0, 20, 100 and 120 ms after t0.
        val s = EcgSignal.read(file("ecg.csv", listOf(shortHeader) + packets.flatMap { (t, seq) -> List(10) { "${t0 + t},0.1,0,$seq," } }))
        assertTrue(s.inferredPackets)
        // Only row 20 starts a new line segment. It is the first row of sequence 5, right after
        // the lost numbers.
        assertEquals(listOf(20), s.breakBefore.indices.filter { s.breakBefore[it] })
        assertEquals(1, s.sequenceGaps); assertEquals(1, s.gaps); assertEquals(0, s.packetTimestampJitter)
        // Row 10 sits at its packet time of 0.02 s. Row 20 restarts at 0.1 s, its packet's own
        // time, instead of continuing from the earlier rows. The 0.14 s duration is 20 ms past the
        // last packet time.
        assertEquals(0.02, s.seconds[10], 1e-9); assertEquals(0.1, s.seconds[20], 1e-9); assertEquals(0.14, s.durationSeconds, 1e-9)
    }

    @Test
    fun explicitPacketsComeFromBatchesWhileOlderFilesInferThemFromTimestamps() {
        // Two batches carry the same packet time, then one arrives 200 ms late; no sequence numbers.
        val rows = listOf(0 to 1, 0 to 2, 200 to 3).flatMap { (t, batch) -> List(10) { k -> Triple(t0 + t, batch, k) } }
        // Explicit rows use the packet header with the batch and index-within-batch columns
        // filled. The first sample of batch 3 is set to 1.5 so that one value stands out.
        val explicit = EcgSignal.read(file("explicit.csv", listOf(SessionArchive.ECG_PACKET_HEADER) +
            rows.map { (t, b, k) -> "$t,${if (b == 3 && k == 0) 1.5 else 0.1},0,,,$b,$k,-1,1," }))
        val inferred = EcgSignal.read(file("inferred.csv", listOf(shortHeader) + rows.map { (t, _, _) -> "$t,0.1,0,," }))
        assertFalse(explicit.inferredPackets)
        // The explicit file sees two separate batches sharing one packet time and counts one
        // jitter. The inferred file groups rows by timestamp, so those 20 rows form one packet and
        // no jitter is counted.
        assertEquals(1, explicit.packetTimestampJitter)
        assertEquals(0, inferred.packetTimestampJitter)
        for (s in listOf(explicit, inferred)) {
            // Both readings break before row 20, the first row of the late batch, and place it at
            // 0.2 s. There are no sequence numbers, so no sequence gap is counted.
            assertEquals(1, s.gaps); assertEquals(0, s.sequenceGaps); assertTrue(s.breakBefore[20]); assertEquals(0.2, s.seconds[20], 1e-9)
        }
        // thresholdSamples counts all 30 explicit rows and none in the inferred file. The single
        // 1.5 value is the one saturated sample.
        assertEquals(30, explicit.thresholdSamples); assertEquals(1, explicit.saturated); assertEquals(0, inferred.thresholdSamples)
    }

    @Test
    fun contactOffSamplesStayInRawAndBreakTheProcessedViews() {
        // 3 s of a 0.5 mV offset plus 50 Hz hum, 10 contact-off samples, then 1.2 s with one unknown contact.
        val lines = List(2110) { i ->
            val lead = if (i in 1500..1509) 5 else if (i == 1600) -1 else 0
            "${t0 + 2L * i},${0.5 + 0.2 * sin(PI * i / 5)},$lead,${i + 1},"
        }
        // Samples are 2 ms apart (500 Hz). sin(PI * i / 5) repeats every 10 samples, which is 20
        // ms, so the hum is 50 Hz with a 0.2 mV amplitude on the 0.5 mV offset.
        val s = EcgSignal.read(file("ecg.csv", listOf(shortHeader) + lines))
        // The ten rows with lead 5 count as contact off. The single -1 counts as unknown and is
        // left out of the observations: 2110 - 1 = 2109.
        assertEquals(10, s.contactOff); assertEquals(1, s.unknownContactSamples); assertEquals(2109, s.contactObservations)
        // A lead value of 5 is stored as contact 1, while -1 stays -1.
        assertEquals(1, s.contact[1500]); assertEquals(-1, s.contact[1600])
        // Mode 0 returns the raw samples unchanged.
        assertArrayEquals(s.raw, s.display(0), 0.0)
        val centered = s.display(1)
        // Mid-segment, the centred view equals the raw value minus the 0.5 mV offset, to within
        // 1e-3.
        assertEquals(s.raw[750] - 0.5, centered[750], 1e-3)
        // The processed view leaves 250 samples (0.5 s) unset at each end of the segment that ends
        // at the contact-off run at row 1500. Rows 250 through 1249 are finite, because 1500 - 250
        // = 1250.
        assertEquals(listOf(false, true, true, false), listOf(249, 250, 1249, 1250).map { centered[it].isFinite() })
        val notched = s.display(2)
        // Inside rows 400..1100 the 50 Hz notch removes the 0.2 mV hum down to below 0.01.
        assertTrue((400..1100).all { abs(notched[it]) < 0.01 })
        // The contact-off run and the tail shorter than 2 s are not processed.
        assertTrue((1250 until 2110).none { centered[it].isFinite() || notched[it].isFinite() })
    }

    /**
     * The repeated 40 ms time and the jump from 60 to 1000 ms should each break the line. Row 2
     * lacks its Z axis.
     */
    @Test
    fun samsungAxesKeepTheirValuesAndBreakAtGapsAndRepeatedTimes() {
        val times = listOf(0, 20, 40, 40, 60, 1000)
        val s = AccelerometerSignal.read(file("sdk_accelerometer.jsonl", times.mapIndexed { i, t ->
            """{"timestamp_ms":${t0 + t},"values":{"ACCELEROMETER_X":$i,"ACCELEROMETER_Y":${-i}${if (i == 2) "" else ",\"ACCELEROMETER_Z\":$i"}}}"""
        }))
        // Records with timestamp_ms and named axes are read as non-native, and units are reported
        // as integers.
        assertFalse(s.nativeSource); assertEquals("Samsung SDK integer units", s.units)
        // missing counts absent values per axis: only Z, once. The repeated time counts once as
        // non-increasing. The duration is last minus first, 1000 ms = 1.0 s.
        assertArrayEquals(longArrayOf(0, 0, 1), s.missing); assertEquals(1, s.nonIncreasing); assertEquals(1.0, s.durationSeconds, 1e-9)
        // Takes the samples between 0 and 2 s from the window and keeps the Y column (index 1).
        val y = s.window(1, 0.0, 2.0).map { it[1] }
        // All six Y values are kept. A NaN marks the break at the repeated time and another at the
        // 940 ms gap.
        assertEquals("[0.0, -1.0, -2.0, NaN, -3.0, -4.0, NaN, -5.0]", y.toString())
    }

    @Test
    fun nativeEventsCountTheirAccuracy() {
        val s = AccelerometerSignal.read(file("accelerometer.jsonl", listOf(
            """{"timestamp_ns":1000000000,"accuracy":3,"sensor":"LSM6DSO","values":[0.1,9.8,0.2]}""",
            """{"timestamp_ns":1010000000,"accuracy":0,"values":[0.1,9.7,null]}""",
            """{"timestamp_ns":1020000000,"values":[0.2,9.6,0.3]}""",
        )))
        assertTrue(s.nativeSource); assertEquals("LSM6DSO", s.sensorName); assertEquals("m/s²", s.units)
        // Accuracy 0 counts as unreliable, a missing accuracy counts as unknown, and the null Z
        // counts as missing on axis 2.
        assertEquals(1, s.unreliable); assertEquals(1, s.unknownAccuracy); assertEquals(1, s.missing[2])
        // Times are measured from the first event: 1.00, 1.01 and 1.02 s become 0, 0.01 and 0.02.
        assertArrayEquals(doubleArrayOf(0.0, 0.01, 0.02), s.seconds, 1e-9)
        // The 10 ms spacing is continuous, so the window holds the three Y values with no NaN
        // breaks.
        assertArrayEquals(doubleArrayOf(9.8, 9.7, 9.6), s.window(1, 0.0, 1.0).map { it[1] }.toDoubleArray(), 0.0)
    }
}
