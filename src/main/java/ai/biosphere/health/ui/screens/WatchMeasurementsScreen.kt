/*
 * Shows the watch measurement screen: ECG, pulse and blood oxygen, each with a button that acts on
 * the watch and the newest saved result. State comes from the shared `RawWatchRepository` flow.
 * `refresh` runs when the screen enters composition, and later data arrives through `sync` and new
 * state emissions. For each mode the screen takes the first recording whose signal file exists on
 * disk. `ProcessedResult` parses that file on the IO dispatcher and shows either a value or a
 * status message.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.raw.RawRecording
import ai.biosphere.health.raw.RawWatchRepository
import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.rawbridge.HeartSignal
import ai.biosphere.rawbridge.OxygenSignal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

@Composable
fun WatchMeasurementsScreen(language: AppLanguage, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the context, so the repository is looked up again only when the context changes,
    // not on every recomposition.
    val repository = remember(context) { RawWatchRepository.get(context) }
    val state by repository.state.collectAsState()
    // Keyed on the repository, so `refresh` runs once when the screen first appears rather than on
    // each recomposition.
    LaunchedEffect(repository) { repository.refresh() }
    // Takes the first recording in the order the state lists them, skipping any whose signal file
    // is missing from disk. If none match, the result is null, which hides the ECG panel and makes
    // the result views report that nothing is saved.
    val ecg = state.recordings.firstOrNull { it.mode == "ecg" && it.signalFile("ecg").isFile }
    val pulse = state.recordings.firstOrNull { it.mode == "hr" && it.signalFile("heart_rate").isFile }
    val oxygen = state.recordings.firstOrNull { it.mode == "spo2" && it.signalFile("spo2").isFile }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            language.text("Watch Measurements", "قياسات الساعة", "اندازه‌گیری با ساعت"),
            style = MaterialTheme.typography.headlineSmall
        )
        // One progress bar covers both a running command (`busy`) and a running sync.
        if (state.busy || state.syncing) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (!state.connected) {
            Text(
                language.text(
                    "Open BioSphere on your paired watch to connect.",
                    "افتح BioSphere على الساعة المقترنة للاتصال.",
                    "برای اتصال، BioSphere را روی ساعت جفت‌شده باز کنید."
                )
            )
        }

        MeasurementCard(language.text("ECG", "تخطيط القلب", "نوار قلب")) {
            Text(
                language.text(
                    "Rest your finger lightly on the upper watch button, then start the 30-second recording.",
                    "ضع إصبعك برفق على الزر العلوي للساعة، ثم ابدأ التسجيل لمدة ٣٠ ثانية.",
                    "انگشتتان را آرام روی دکمهٔ بالایی ساعت بگذارید، سپس ثبت ۳۰ ثانیه‌ای را شروع کنید."
                )
            )
            // Starting an ECG is blocked during both busy and syncing, while the pulse and oxygen
            // buttons below are blocked only while busy.
            Button(
                onClick = { repository.start("ecg") },
                enabled = !state.busy && !state.syncing
            ) {
                Text(language.text("Start ECG on watch", "ابدأ التخطيط على الساعة", "شروع نوار قلب روی ساعت"))
            }
            // The ECG panel appears only when an ECG recording with an existing file was found
            // above.
            ecg?.let { EcgPanel(it.signalFile("ecg"), language) }
        }

        MeasurementCard(language.text("Pulse", "النبض", "نبض")) {
            OutlinedButton(onClick = { repository.openWatch("hr") }, enabled = !state.busy) {
                Text(language.text("Measure pulse on watch", "قس النبض على الساعة", "اندازه‌گیری نبض روی ساعت"))
            }
            ProcessedResult(pulse, "heart_rate", language)
        }

        MeasurementCard(language.text("Blood oxygen", "أكسجين الدم", "اکسیژن خون")) {
            OutlinedButton(onClick = { repository.openWatch("spo2") }, enabled = !state.busy) {
                Text(language.text("Measure oxygen on watch", "قس الأكسجين على الساعة", "اندازه‌گیری اکسیژن روی ساعت"))
            }
            ProcessedResult(oxygen, "spo2", language)
        }

        // Only a sync in progress disables this button, so a sync can be requested while a watch
        // command is busy.
        TextButton(onClick = repository::sync, enabled = !state.syncing) {
            Text(language.text("Refresh measurements", "حدّث القياسات", "به‌روزرسانی اندازه‌گیری‌ها"))
        }
        // English users always see the repository's own status text. Other languages show a
        // generic waiting line, and only while busy or syncing.
        if (state.busy || state.syncing || language == AppLanguage.EN) {
            Text(if (language == AppLanguage.EN) state.status else language.text(
                "Waiting for the watch…", "بانتظار الساعة…", "در انتظار ساعت…"
            ), style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Unified recordings store each stream as .jsonl, the others as .csv.
private fun RawRecording.signalFile(stream: String): File =
    File(folder, stream + if (unified) ".jsonl" else ".csv")

/**
 * Wraps a section in a full-width surface-colored card with its title above the content. `content`
 * runs in the inner `Column`'s scope, so its children stack with 8 dp spacing.
 */
@Composable
private fun MeasurementCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun ProcessedResult(record: RawRecording?, stream: String, language: AppLanguage) {
    // Both states reset when the recording id changes. With a null record, `completed` starts
    // true, so the text goes straight to "No saved measurement" instead of "Reading result…".
    var value by remember(record?.id) { mutableStateOf<String?>(null) }
    var completed by remember(record?.id) { mutableStateOf(record == null) }
    // Restarts for each new recording id, and cancels any parse still running for the previous
    // one.
    LaunchedEffect(record?.id) {
        if (record == null) return@LaunchedEffect
        // The file is parsed off the main thread. `runCatching` turns any read or parse exception
        // into null, which is then shown as "No usable reading".
        value = withContext(Dispatchers.IO) {
            runCatching {
                if (stream == "heart_rate") {
                    // A NaN or infinite rate counts as no reading. A finite 72.6 rounds to "73
                    // bpm".
                    HeartSignal.read(record.signalFile(stream)).latestValidHeartRate
                        .takeIf(Double::isFinite)?.let { "${it.roundToInt()} bpm" }
                } else {
                    // Any stream other than `heart_rate` is read as oxygen. A last successful
                    // reading of 96.4 becomes "96%", and no successful reading gives null.
                    OxygenSignal.read(record.signalFile(stream)).lastSuccessful
                        ?.let { "${it.percentage.roundToInt()}%" }
                }
            }.getOrNull()
        }
        completed = true
    }
    // Formats the recording's epoch-millisecond `at` in the device's time zone, using the short
    // localized style for the language's locale tag.
    val date = record?.let {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .withLocale(Locale.forLanguageTag(language.code))
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(it.at))
    }
    // A parsed value wins first. Otherwise the text reads "Reading…" until the parse finishes,
    // then "no saved measurement" if there is no recording, and "no usable reading" if there is
    // one.
    Text(value ?: if (!completed) language.text(
        "Reading result…", "جارٍ قراءة النتيجة…", "در حال خواندن نتیجه…"
    ) else if (record == null) language.text(
        "No saved measurement yet.", "لا يوجد قياس محفوظ.", "هنوز اندازه‌گیری‌ای ذخیره نشده."
    ) else language.text(
        "No usable reading in the latest session.",
        "لا توجد قراءة قابلة للاستخدام في آخر جلسة.",
        "آخرین ثبت نتیجهٔ قابل‌استفاده‌ای ندارد."
    ))
    date?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
}
