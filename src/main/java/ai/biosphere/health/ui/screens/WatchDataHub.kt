/*
 * Shows the watch screen from the repository's state flow: connection status, watch controls, and
 * a paged card list of saved recordings sorted with NewestRecordingFirst. Tapping a card's button
 * opens that recording, and the screen then shows either SessionMeasurement (one panel per known
 * stream) or SessionExplorer (one stream at a time through StreamInspection). The open id, the
 * measuring flag and the page count use rememberSaveable, while the message and the record being
 * exported use plain remember. A ZIP export first stores the card's record in exporting and then
 * launches the save picker, whose result callback reads that record back. Both views plot their
 * previews with PreviewChart.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.NewestRecordingFirst
import ai.biosphere.health.raw.RawRecording
import ai.biosphere.health.raw.RawWatchRepository
import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.rawbridge.StreamInspection
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * WatchInk is also the colour of every line PreviewChart draws.
 */
val WatchInk = Color(0xFF173A43)
val WatchMuted = Color(0xFF5F6B7A)

/** Unspecified colour takes the surrounding content colour, so button labels stay readable. */
@Composable
fun WatchText(text: String, color: Color = Color.Unspecified, fontSize: TextUnit = 14.sp) {
    // Line height grows with the font size, so the default 14.sp gives 18.9.sp and 16.sp gives
    // 21.6.sp.
    Text(text, color = color, fontSize = fontSize, lineHeight = fontSize * 1.35)
}

/**
 * The list starts with PAGE cards, and each Show more tap adds another PAGE.
 */
private const val PAGE = 5
private val Lambdas = ComposableSingletons.WatchDataHub

/**
 * Watch control, the saved session list and one session's explorer or measurement view. The list
 * is lazy, so it is bounded to the screen height inside a scrolling parent.
 */
@Composable
fun WatchDataHub(language: AppLanguage) {
    val context = LocalContext.current
    // Keyed on context, so the repository is fetched again only when the context changes, not on
    // every recomposition.
    val repository = remember(context) { RawWatchRepository.get(context) }
    val state by repository.state.collectAsState()
    val scope = rememberCoroutineScope()
    // A null openId means the list is shown; otherwise it names the recording to open.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    var measuring by rememberSaveable { mutableStateOf(false) }
    // Nothing resets shown when a session is closed, so the list keeps the length it had.
    var shown by rememberSaveable { mutableIntStateOf(PAGE) }
    val message = remember { mutableStateOf("") }
    // Plain remember: if the activity is recreated while the save picker is open, this is null and
    // the result callback exports nothing.
    var exporting by remember { mutableStateOf<RawRecording?>(null) }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val record = exporting
        // A cancelled picker returns a null uri, so both checks must pass before the export
        // coroutine starts.
        if (uri != null && record != null) scope.launch { exportTransferZip(context, uri, record, message) }
    }
    val recordings = state.recordings.sortedWith(NewestRecordingFirst())
    // The id is looked up in the current list, so a recording that has left the repository state
    // falls back to the list view even though openId is still set.
    val open = recordings.firstOrNull { it.id == openId }
    // Back closes an open session only; with no session open the handler is disabled and back
    // passes through.
    BackHandler(open != null) { openId = null }
    LazyColumn(
        Modifier.fillMaxWidth().heightIn(max = LocalConfiguration.current.screenHeightDp.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (open != null) {
            item { OutlinedButton({ openId = null }, content = Lambdas.backLabel) }
            item { WatchText("${open.mode.uppercase()} · ${open.id}", WatchInk, 16.sp) }
            item { if (measuring) SessionMeasurement(open) else SessionExplorer(open) }
            item(content = Lambdas.bottomSpacer)
            // Ends the builder early so no list items are added while a session is open.
            return@LazyColumn
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                WatchText(state.status, WatchInk)
                WatchText(if (state.connected) "Watch reachable" else "No watch reachable", WatchMuted, 13.sp)
                val sensors = capabilityNames(state.capabilities)
                WatchText(if (sensors.isEmpty()) "Watch capabilities not received yet" else "Watch capabilities: $sensors", WatchMuted, 13.sp)
                // Any lastReceivedAt of zero or less counts as nothing received.
                WatchText(if (state.lastReceivedAt > 0) "Last received ${date(state.lastReceivedAt, language)}" else "No session received yet", WatchMuted, 13.sp)
                Button({ repository.openWatch() }, content = Lambdas.openWatchLabel)
                OutlinedButton({ repository.openWatch("hr") }, content = Lambdas.openWatchHeartLabel)
                OutlinedButton({ repository.openWatch("spo2") }, content = Lambdas.openWatchOxygenLabel)
                OutlinedButton({ repository.openWatch("ppg") }, content = Lambdas.openWatchPpgLabel)
                OutlinedButton({ repository.openWatch("movement") }, content = Lambdas.openWatchMovementLabel)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Starting is blocked while the repository is busy or syncing, but sync itself
                    // is blocked only while syncing.
                    Button({ repository.start("ppg") }, enabled = !state.busy && !state.syncing, content = Lambdas.startPpgLabel)
                    Button({ repository.start("ecg") }, enabled = !state.busy && !state.syncing, content = Lambdas.startEcgLabel)
                }
                Button(repository::sync, enabled = !state.syncing) { WatchText(if (state.syncing) "Syncing…" else "Sync all sessions") }
            }
        }
        if (state.busy || state.syncing) item(content = Lambdas.busyProgress)
        if (message.value.isNotEmpty()) item { WatchText(message.value, WatchInk) }
        if (recordings.isEmpty()) item { Card(content = Lambdas.noSessionsNote) }
        // Keying items by id keeps each card's state with its recording when re-sorting moves it.
        items(recordings.take(shown), key = { it.id }) { record ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    WatchText("${record.mode.uppercase()} · ${date(record.at, language)}", WatchInk, 16.sp)
                    // Example: a protocol-1 record with count 120 and stopReason "timeout" reads
                    // "120 samples · protocol 1 · stopped: timeout"; a blank reason adds nothing.
                    WatchText("${record.count} ${if (record.unified) "events · protocol 2" else "samples · protocol 1"}${if (record.stopReason.isBlank()) "" else " · stopped: ${record.stopReason}"}", WatchMuted, 12.sp)
                    record.summary?.let { WatchText(summaryText(it), WatchMuted, 12.sp) }
                    record.latestValues.keys().asSequence().forEach { stream ->
                        val values = record.latestValues.optJSONObject(stream)
                        // At most four fields are listed per stream; if a stream's entry is not a
                        // JSON object, values is null and only the stream name and separator are
                        // shown.
                        WatchText("$stream · ${values?.keys()?.asSequence()?.take(4)?.joinToString { "$it ${values.opt(it)}" }.orEmpty()}", WatchMuted, 12.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Explore is offered only for unified (protocol-2) recordings, but View
                        // measurement is offered for every recording.
                        if (record.unified) OutlinedButton({ openId = record.id; measuring = false }, content = Lambdas.exploreSessionLabel)
                        OutlinedButton({ openId = record.id; measuring = true }, content = Lambdas.viewMeasurementLabel)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // exporting must be set before launch, because the picker result arrives
                        // later and reads it.
                        OutlinedButton({ exporting = record; save.launch("${record.id}.zip") }, content = Lambdas.saveZipLabel)
                        // A successful share returns "", which clears any earlier message line.
                        OutlinedButton({ message.value = shareTransferZip(context, record) }, content = Lambdas.shareLabel)
                    }
                }
            }
        }
        // Example: with 12 recordings the button shows at 5 and at 10, and disappears once shown
        // reaches 15.
        if (recordings.size > shown) item { TextButton({ shown += PAGE }, content = Lambdas.showMoreLabel) }
        item { Column(verticalArrangement = Arrangement.spacedBy(6.dp), content = Lambdas.sessionDataNotes) }
        item(content = Lambdas.bottomSpacer)
    }
}

/** Keys of the watch's capabilities JSON whose value is not false; empty before any arrived. */
private fun capabilityNames(json: String): String =
    runCatching { JSONObject(json).let { c -> c.keys().asSequence().filter { c.opt(it) != false }.joinToString() } }.getOrDefault("")

/** Shares the session's original transfer.zip; returns the line to show. */
private fun shareTransferZip(context: Context, record: RawRecording): String = runCatching {
    // getUriForFile throws when the ".files" authority has no provider configured for this folder;
    // runCatching turns that into the "Share failed" line.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", File(record.folder, "transfer.zip"))
    // The read grant lets the app chosen in the chooser open the content uri.
    val send = Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
    context.startActivity(Intent.createChooser(send, record.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    ""
}.getOrElse { "Share failed: ${it.message}" }

/**
 * at is epoch milliseconds, shown in the device's time zone with the short date-time style of the
 * selected language's locale.
 */
private fun date(at: Long, language: AppLanguage): String = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
    .withLocale(Locale.forLanguageTag(language.code)).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(at))

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale is.
 */
private fun summaryText(s: ai.biosphere.rawbridge.SignalSummary) = String.format(
    Locale.US, "%d samples · %.2f s · %.1f Hz · largest gap %d ms · non-increasing %d · repeated %d · zeros %d · invalid status %d · %.3f to %.3f",
    s.count, s.durationSeconds, s.rateHz, s.maximumGapMs, s.nonIncreasing, s.repeated, s.zeros, s.invalidStatus, s.minimum, s.maximum,
)

/** Every stream of the session that has a viewer; protocol-1 sessions add their CSV summary. */
@Composable
private fun SessionMeasurement(record: RawRecording) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        record.summary?.let { summary ->
            WatchText("Signal quality · ${record.mode.uppercase()} CSV", WatchInk, 16.sp)
            WatchText(summaryText(summary), WatchMuted, 12.sp)
            // Preview values are plotted against their index, so a preview of [3, 5, 4] becomes
            // (0,3), (1,5), (2,4).
            PreviewChart(Array(summary.preview.size) { doubleArrayOf(it.toDouble(), summary.preview[it].toDouble()) })
        }
        // Protocol-1 recordings have no per-stream files: only ECG mode gets a panel, read from
        // ecg.csv.
        if (!record.unified) {
            if (record.mode == "ecg") EcgPanel(File(record.folder, "ecg.csv"))
            return@Column
        }
        // A missing counts object leaves no streams, so no panels are drawn and the no-viewer note
        // appears.
        val counts = record.metadata.optJSONObject("counts") ?: JSONObject()
        WatchText("State ${record.metadata.optString("state")} · " + counts.keys().asSequence().joinToString { "$it ${counts.opt(it)}" }, WatchMuted, 12.sp)
        var viewers = 0
        // Sorting the keys fixes the panel order; each stream is read from <stream>.jsonl in the
        // record folder.
        for (stream in counts.keys().asSequence().sorted()) {
            val file = File(record.folder, "$stream.jsonl")
            when (stream) {
                "ecg" -> EcgPanel(file)
                "heart_rate" -> HeartPanel(file)
                "spo2" -> OxygenPanel(file)
                "ppg", "ppg100" -> PpgPanel(file)
                "sdk_accelerometer", "accelerometer" -> AccelerometerPanel(file)
                else -> continue
            }
            // Streams with no panel skip this increment through continue, so viewers counts only
            // drawn panels.
            viewers++
        }
        if (viewers == 0) WatchText("No measurement viewer for these streams; use Explore session.", WatchMuted)
    }
}

/** One stream at a time through StreamInspection: fields, clock, rate, latest values and a preview. */
@Composable
private fun SessionExplorer(record: RawRecording) {
    val streams = record.metadata.optJSONObject("counts")?.keys()?.asSequence()?.sorted()?.toList().orEmpty()
    // Keyed by record.id, so opening another recording resets the choice to its first sorted
    // stream, or "" when it has none.
    val stream = rememberSaveable(record.id) { mutableStateOf(streams.firstOrNull().orEmpty()) }
    val field = rememberSaveable(record.id) { mutableStateOf("") }
    var inspection by remember(record.id) { mutableStateOf<StreamInspection?>(null) }
    var error by remember(record.id) { mutableStateOf<String?>(null) }
    // Any change of record, stream or field cancels the running read and starts a new one; the
    // cancellation is rethrown rather than shown as an error.
    LaunchedEffect(record.id, stream.value, field.value) {
        // Clearing first keeps the previous stream's figures from showing while the new read runs.
        inspection = null
        error = null
        try {
            inspection = withContext(Dispatchers.IO) { readStreamInspection(record, stream, field) }
        } catch (cancelled: CancellationException) { throw cancelled } catch (e: Exception) { error = e.message ?: e.toString() }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            streams.forEach { name -> FilterChip(stream.value == name, { stream.value = name; field.value = "" }, { WatchText(name, fontSize = 12.sp) }) }
        }
        error?.let { WatchText("Could not read stream: $it", Color(0xFFAC2639)) }
        // Until an inspection arrives, or after a failed read, only the stream chips and any error
        // line are shown.
        val current = inspection ?: return@Column
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The highlight follows the field the inspection reports as selected, not field.value,
            // which a stream change clears to "".
            current.fields.forEach { name -> FilterChip(current.selected == name, { field.value = name }, { WatchText(name, fontSize = 12.sp) }) }
        }
        // An empty clock is shown as "no timestamps".
        WatchText(String.format(Locale.US, "%d events · %.2f s · %.1f Hz · %s", current.count, current.durationSeconds, current.rateHz, current.clock.ifEmpty { "no timestamps" }), WatchInk, 13.sp)
        WatchText("${current.selected.ifEmpty { "No numeric field" }} · missing ${current.missing} · non-increasing times ${current.nonIncreasing}", WatchMuted, 12.sp)
        PreviewChart(current.preview)
        current.latest.forEach { (key, value) -> WatchText("$key = $value", WatchMuted, 12.sp) }
    }
}

/** Plain line through x,y pairs; a non-finite pair breaks the line. */
@Composable
private fun PreviewChart(points: Array<DoubleArray>) {
    val finite = points.filter { it[0].isFinite() && it[1].isFinite() }
    // At least two finite points are needed to set a scale and draw a segment.
    if (finite.size < 2) return
    val minX = finite.minOf { it[0] }; val maxX = finite.maxOf { it[0] }
    val minY = finite.minOf { it[1] }; val maxY = finite.maxOf { it[1] }
    // coerceAtLeast avoids dividing by zero: if every y is 5, the range becomes 1e-9 and each
    // point maps to offset 0, so the line runs along the bottom edge.
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        var previous: Offset? = null
        // Walking the full array, not the finite list, lets a non-finite pair reset previous, so
        // [(0,1), (NaN,NaN), (2,3)] draws no segment at all.
        points.forEach { p ->
            val point = if (p[0].isFinite() && p[1].isFinite()) Offset(
                ((p[0] - minX) / (maxX - minX).coerceAtLeast(1e-9)).toFloat() * size.width,
                size.height - ((p[1] - minY) / (maxY - minY).coerceAtLeast(1e-9)).toFloat() * size.height,
            ) else null
            if (previous != null && point != null) drawLine(WatchInk, previous, point, 1.5f)
            previous = point
        }
    }
}
