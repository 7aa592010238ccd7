/*
 * Builds the patient home screen as a scaffold. Its top bar toggles the language, its bottom bar
 * switches among the MainTab entries, and its body composes only the selected tab. Tabs read their
 * data from HealthAppViewModel and send user actions back to it. The dashboard's Samsung Health
 * and parent-care cards instead keep their own remembered state and hand those state holders to
 * helper functions. A lifecycle observer re-checks Health Connect on every resume, and the layout
 * direction follows the LanguageController. watchPpgBatch turns a recorded watch PPG file into the
 * batch that the smart-band tab uploads.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.data.HealthConnectAvailability
import ai.biosphere.health.data.SamsungDashboardSnapshot
import ai.biosphere.health.model.ClinicLoadState
import ai.biosphere.health.model.RawSignalBatch
import ai.biosphere.health.model.RawSignalType
import ai.biosphere.health.model.WearableCloudSyncState
import ai.biosphere.health.raw.RawRecording
import ai.biosphere.health.raw.RawWatchRepository
import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.health.ui.localization.AppStrings
import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.ui.theme.biosphereBackground
import ai.biosphere.health.ui.theme.biosphereMuted
import ai.biosphere.health.ui.theme.biosphereRed
import ai.biosphere.health.viewmodel.HealthAppViewModel
import ai.biosphere.rawbridge.PpgSignal

import android.app.Activity

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import java.io.File
import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The patient app's home: five tabs over the signed-in patient's data. [initialWorkMode] "clinic"
 * opens the CLINIC tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainExperienceScreen(
    viewModel: HealthAppViewModel,
    languageController: LanguageController,
    onNavigateToProfile: () -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToEmergency: () -> Unit,
    onNavigateToTriageChat: () -> Unit,
    onNavigateToVirtualNurse: () -> Unit,
    onNavigateToDoctorVideo: () -> Unit,
    initialWorkMode: String = "patient",
) {
    val strings = languageController.strings
    val language = languageController.language
    // rememberSaveable keeps the tab across configuration changes. initialWorkMode is read only
    // for the first value, so changing it later does not switch tabs.
    var tab by rememberSaveable { mutableStateOf(if (initialWorkMode == "clinic") MainTab.CLINIC else MainTab.DASHBOARD) }
    // Re-checks Health Connect when the user comes back, e.g. from its settings.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner: a new owner drops the old registration and registers the observer again.
    // The value from ObserverDisposable is what the effect runs on dispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshHealthConnectState(autoSync = true)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // The count is read during composition, so the label tracks it. Three unread gives
    // "Notifications (3)"; zero gives the plain label.
    val unread = viewModel.unreadNotificationCount
    // Six actions, laid out below as three rows of two equal-width buttons.
    val actions = listOf(
        DashboardAction(strings.aiTriageChatTitle, onNavigateToTriageChat),
        DashboardAction(strings.virtualDoctor, onNavigateToVirtualNurse),
        DashboardAction(strings.realDoctorVideoCall, onNavigateToDoctorVideo),
        DashboardAction(strings.emergencyHelp, onNavigateToEmergency),
        DashboardAction(if (unread > 0) "${strings.notifications} ($unread)" else strings.notifications, onNavigateToNotifications),
        DashboardAction(strings.profile, onNavigateToProfile),
    )
    // Everything in the scaffold, both bars included, follows the controller's layout direction.
    CompositionLocalProvider(LocalLayoutDirection provides languageController.layoutDirection) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("BioSphere", fontWeight = FontWeight.Bold) },
                    actions = { TextButton(onClick = languageController::toggle) { Text(strings.switchToArabic) } }
                )
            },
            bottomBar = {
                NavigationBar {
                    // Bar order is MainTab's declaration order, and tapping an item only changes
                    // tab.
                    MainTab.entries.forEach { entry ->
                        val (label, icon) = tabLabel(entry, strings, language)
                        NavigationBarItem(
                            selected = tab == entry,
                            onClick = { tab = entry },
                            icon = { Icon(icon, null) },
                            label = { Text(label) }
                        )
                    }
                }
            },
            containerColor = biosphereBackground
        ) { padding ->
            val modifier = Modifier.padding(padding)
            // Only the selected tab is composed. State remembered inside a tab, such as the
            // dashboard cards' data, is dropped when the user leaves and rebuilt, with a fresh
            // first load, on return.
            when (tab) {
                MainTab.DASHBOARD -> TabPage(modifier) {
                    val name = viewModel.generalInfo.fullName
                    // A blank name gives the bare greeting with no trailing comma.
                    Text(if (name.isBlank()) strings.hello else "${strings.hello}, $name", style = MaterialTheme.typography.headlineSmall)
                    // The whole red card is clickable and opens the same emergency route as the
                    // emergency action button below it.
                    Card(
                        Modifier.fillMaxWidth().clickable(onClick = onNavigateToEmergency),
                        colors = CardDefaults.cardColors(containerColor = biosphereRed)
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(strings.emergencyHelp, color = MaterialTheme.colorScheme.onError, fontWeight = FontWeight.Bold)
                            Text(strings.emergencySubtitle, color = MaterialTheme.colorScheme.onError)
                        }
                    }
                    actions.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // weight(1f) splits each row evenly; a row holding a single item would
                            // give it the full width.
                            row.forEach { OutlinedButton(onClick = it.onClick, modifier = Modifier.weight(1f)) { Text(it.label) } }
                        }
                    }
                    SamsungHealthCard(viewModel, strings, language)
                    // This card renders nothing for a user without a platform patient id.
                    ParentCareCard(viewModel, strings, language)
                }
                MainTab.SMART_BAND -> SmartBandTab(viewModel, strings, language, modifier)
                MainTab.AI -> TabPage(modifier) {
                    EntryCard(strings.aiTriageChatTitle, strings.aiTriageChatSubtitle, strings.start, onNavigateToTriageChat)
                    // Quick replies open the same triage chat as the card above.
                    EntryCard(strings.quickReplies, strings.quickRepliesSubtitle, strings.start, onNavigateToTriageChat)
                    EntryCard(strings.virtualDoctor, strings.virtualDoctorSubtitle, strings.start, onNavigateToVirtualNurse)
                    EntryCard(strings.realDoctorVideoCall, strings.realDoctorVideoSubtitle, strings.startCall, onNavigateToDoctorVideo)
                }
                MainTab.CLINIC -> ClinicTab(viewModel, strings, modifier)
                MainTab.PREVENTION -> PreventionTab(viewModel, strings, language, modifier)
            }
        }
    }
}

/**
 * Maps each tab to its bar label and icon. The when has no else branch, so a new MainTab entry
 * will not compile until it gets a case here. The Prevention label is built inline with
 * language.text rather than taken from AppStrings.
 */
private fun tabLabel(tab: MainTab, strings: AppStrings, language: AppLanguage): Pair<String, ImageVector> = when (tab) {
    MainTab.DASHBOARD -> strings.home to Icons.Default.Home
    MainTab.SMART_BAND -> strings.measurements to Icons.Default.Watch
    MainTab.AI -> strings.aiTriage to Icons.Default.SmartToy
    MainTab.CLINIC -> strings.care to Icons.Default.LocalHospital
    MainTab.PREVENTION -> language.text("Prevention", "الوقاية", "پیشگیری") to Icons.Default.Shield
}

/**
 * Each tab body is a vertically scrolling column. Padding sits inside the scroll modifier, so the
 * 16 dp margin scrolls with the content.
 */
@Composable
private fun TabPage(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/**
 * A surface-colored, full-width card: title line first, then the caller's content, with 6 dp
 * between children.
 */
@Composable
private fun InfoCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * A card with a muted subtitle and one button that runs onClick.
 */
@Composable
private fun EntryCard(title: String, subtitle: String, action: String, onClick: () -> Unit) {
    InfoCard(title) {
        Text(subtitle, color = biosphereMuted)
        Button(onClick = onClick) { Text(action) }
    }
}

@Composable
private fun SamsungHealthCard(viewModel: HealthAppViewModel, strings: AppStrings, language: AppLanguage) {
    // The local context must be an Activity; anywhere else this cast throws.
    val activity = LocalContext.current as Activity
    val scope = rememberCoroutineScope()
    val copy = watchVitalsCopy(language)
    val loading = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val snapshot = remember { mutableStateOf<SamsungDashboardSnapshot?>(null) }
    // Each snapshot handed to this callback goes on to parent-care syncing, but only when the user
    // has a patient id. Otherwise it is ignored.
    val onHealthSnapshot: suspend (SamsungDashboardSnapshot) -> Unit = { data ->
        viewModel.platformIdentity?.patientId?.let { viewModel.syncParentCareIfEnabled(it, data) }
    }
    // Keyed on Unit, the first load runs each time the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { samsungHealthDashboardInitialRefresh(activity, scope, loading, failed, snapshot, onHealthSnapshot) }
    InfoCard("Samsung Health") {
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        snapshot.value?.let { data ->
            if (!data.hasData) Text(strings.noHealthData, color = biosphereMuted)
            data.heartRate?.let { Text("${copy.heartRate}: ${it.value} bpm") }
            // The range appears only with two or more readings. Values 62, 75 and 88 give "62–88
            // bpm · 3", where the last number is the reading count.
            if (data.heartRateHistory.size > 1) Text(
                "${data.heartRateHistory.minOf { it.value }}–${data.heartRateHistory.maxOf { it.value }} bpm · ${data.heartRateHistory.size}",
                color = biosphereMuted
            )
            data.oxygen?.let { Text("${copy.oxygen}: ${it.value}%") }
            data.pressure?.let { Text("${copy.bloodPressure}: ${it.value.first}/${it.value.second} mmHg") }
            data.steps?.let { Text("${strings.steps}: $it") }
            // Splits the sleep Duration into whole hours and the leftover minutes, so 445 minutes
            // reads "7h 25m".
            data.sleep?.let { Text("${copy.sleep}: ${it.value.toHours()}h ${it.value.toMinutesPart()}m") }
            if (data.missingPermissions) Text(copy.permissionNeeded, color = biosphereMuted)
            if (data.readFailed) Text(language.text("Some readings could not be read.", "تعذرت قراءة بعض القياسات.", "برخی خوانش‌ها خوانده نشدند."), color = biosphereRed)
        }
        if (failed.value) Text(language.text("Samsung Health could not be read.", "تعذرت قراءة Samsung Health.", "Samsung Health خوانده نشد."), color = biosphereRed)
        // Disabled during a load. It reads Retry after a failure and Refresh otherwise, and both
        // go through the same retry helper.
        TextButton(
            onClick = { scope.launch { samsungHealthDashboardRetry(failed, activity, scope, loading, snapshot, onHealthSnapshot) } },
            enabled = !loading.value
        ) { Text(if (failed.value) strings.retry else strings.refresh) }
    }
}

@Composable
private fun ParentCareCard(viewModel: HealthAppViewModel, strings: AppStrings, language: AppLanguage) {
    // Without a patient id the card is skipped. Because the state below comes after this return,
    // it starts empty once an id appears.
    val patientId = viewModel.platformIdentity?.patientId ?: return
    val activity = LocalContext.current as Activity
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val overview = remember { mutableStateOf<JSONObject?>(null) }
    val label = remember { mutableStateOf("") }
    val invite = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    // null: no editor open; true: create a code; false: accept a code.
    val editing = remember { mutableStateOf<Boolean?>(null) }
    // The id awaiting confirmation; while it is non-null, the stop-sharing dialog below is shown.
    val revokeId = remember { mutableStateOf<UUID?>(null) }
    // Loads the sharing overview when the card first appears and again whenever patientId changes.
    LaunchedEffect(patientId) { refreshParentCareOverview(viewModel, patientId, busy, error, overview) }
    InfoCard(language.text("Parent care", "رعاية الوالدين", "مراقبت از والدین")) {
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { editing.value = true }, enabled = !busy.value) {
                Text(language.text("Create code", "إنشاء رمز", "ساخت کد"))
            }
            OutlinedButton(onClick = { editing.value = false }, enabled = !busy.value) {
                Text(language.text("Enter code", "إدخال رمز", "وارد کردن کد"))
            }
        }
        // true shows the label field for creating an invite code; false shows the field for
        // entering a received code. Send hands that flag, both texts and the state holders to
        // refreshParentCareCode.
        editing.value?.let { create ->
            if (create) OutlinedTextField(label.value, { label.value = it }, label = { Text(language.text("Label", "الاسم", "برچسب")) })
            else OutlinedTextField(code.value, { code.value = it }, label = { Text(language.text("Code", "الرمز", "کد")) })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    scope.launch { refreshParentCareCode(create, viewModel, patientId, label, invite, code, editing, busy, error, overview) }
                }, enabled = !busy.value) { Text(strings.send) }
                // Back only closes the editor; the typed label or code stays for the next time it
                // opens.
                TextButton(onClick = { editing.value = null }) { Text(strings.back) }
            }
        }
        invite.value?.let { Text(language.text("Your code: $it", "رمزك: $it", "کد شما: $it"), fontWeight = FontWeight.Bold) }
        // A missing "sharing" array gives zero iterations. The `!!` below cannot throw, because
        // the range is non-empty only when the array exists.
        val sharing = overview.value?.optJSONArray("sharing")
        for (index in 0 until (sharing?.length() ?: 0)) {
            val item = sharing!!.getJSONObject(index)
            Text(item.optString("label"), fontWeight = FontWeight.Bold)
            // Each summary entry becomes "key: value", in the order keys() returns. For example,
            // steps 4200 and hr 71 read "steps: 4200 · hr: 71".
            item.optJSONObject("summary")?.let { summary ->
                Text(summary.keys().asSequence().joinToString(" · ") { "$it: ${summary.get(it)}" }, color = biosphereMuted)
            }
            // The item's id must be a UUID string; a missing or malformed id makes this click
            // handler throw.
            TextButton(onClick = { revokeId.value = UUID.fromString(item.getString("id")) }, enabled = !busy.value) {
                Text(language.text("Stop sharing", "إيقاف المشاركة", "توقف اشتراک"))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Refresh only reloads the overview. The second button goes through refreshParentCare,
            // which also receives the Activity.
            TextButton(onClick = { scope.launch { refreshParentCareOverview(viewModel, patientId, busy, error, overview) } }, enabled = !busy.value) {
                Text(strings.refresh)
            }
            TextButton(onClick = { scope.launch { refreshParentCare(activity, viewModel, patientId, busy, error, overview) } }, enabled = !busy.value) {
                Text(language.text("Share my readings", "شارك قراءاتي", "اشتراک خوانش‌هایم"))
            }
        }
        if (error.value.isNotEmpty()) Text(error.value, color = biosphereRed)
    }
    // The dialog shows while revokeId is set, and dismissing or Back clears it. Confirming
    // launches the revoke-and-refresh helper, with revokeId passed along.
    revokeId.value?.let { id ->
        AlertDialog(
            onDismissRequest = { revokeId.value = null },
            text = { Text(language.text("Stop sharing with this person?", "إيقاف المشاركة مع هذا الشخص؟", "اشتراک با این فرد متوقف شود؟")) },
            confirmButton = {
                TextButton(onClick = { scope.launch { revokeParentCareAndRefresh(viewModel, patientId, id, revokeId, busy, error, overview) } }) {
                    Text(language.text("Stop sharing", "إيقاف المشاركة", "توقف اشتراک"))
                }
            },
            dismissButton = { TextButton(onClick = { revokeId.value = null }) { Text(strings.back) } }
        )
    }
}

@Composable
private fun SmartBandTab(viewModel: HealthAppViewModel, strings: AppStrings, language: AppLanguage, modifier: Modifier) {
    val copy = watchVitalsCopy(language)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The Health Connect permission result goes straight to the view model, which owns the granted
    // flag read below.
    val permissionLauncher = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) {
        viewModel.onHealthPermissionsResult(it)
    }
    // Collects the repository's state for this context, so new recordings recompose the tab.
    val rawState by remember(context) { RawWatchRepository.get(context) }.state.collectAsState()
    // Picks the first unified recording, in repository order, whose folder holds a ppg.jsonl file.
    // The file check runs again on every recomposition.
    val ppgRecording = rawState.recordings.firstOrNull { it.unified && File(it.folder, "ppg.jsonl").isFile }
    var rawReadError by remember { mutableStateOf<String?>(null) }
    // false shows this Health Connect page; true shows the watch measurements screen, and the
    // early return skips everything below it.
    var measurements by rememberSaveable { mutableStateOf(false) }
    Column(modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !measurements, onClick = { measurements = false }, label = { Text(strings.healthConnect) })
            FilterChip(selected = measurements, onClick = { measurements = true }, label = { Text(strings.measurements) })
        }
        if (measurements) {
            WatchMeasurementsScreen(language)
            return@Column
        }
        // The outer column already carries the scaffold padding, so this page gets a plain
        // Modifier.
        TabPage(Modifier) {
            Text(copy.pageTitle, style = MaterialTheme.typography.headlineSmall)
            Text(copy.pageSubtitle, color = biosphereMuted)
            InfoCard(copy.deviceTitle) {
                val granted = viewModel.healthPermissionsGranted
                Text(viewModel.watchInfo.deviceName, fontWeight = FontWeight.Bold)
                // Availability decides first. Only when Health Connect is available does the
                // permission grant choose between connected and permission needed.
                Text(
                    when (viewModel.healthConnectAvailability) {
                        HealthConnectAvailability.AVAILABLE -> if (granted) copy.connected else copy.permissionNeeded
                        HealthConnectAvailability.UPDATE_REQUIRED -> copy.updateRequired
                        HealthConnectAvailability.UNAVAILABLE -> copy.unavailable
                    }
                )
                viewModel.healthConnectMessage?.let { Text(it, color = biosphereMuted) }
                viewModel.healthLastSyncLabel?.let { Text("${copy.lastSync}: $it") }
                when {
                    viewModel.healthConnectAvailability != HealthConnectAvailability.AVAILABLE -> Text(strings.installHealthConnect)
                    !granted -> Button(onClick = { permissionLauncher.launch(viewModel.healthPermissions) }) { Text(copy.allowAccess) }
                    else -> Button(onClick = viewModel::syncWatch, enabled = !viewModel.healthConnectSyncing) {
                        Text(if (viewModel.healthConnectSyncing) copy.syncing else copy.syncNow)
                    }
                }
            }
            InfoCard(copy.readingsTitle) {
                val vitals = viewModel.vitals
                Text(copy.readingsSubtitle, color = biosphereMuted)
                // A zero is an unset reading.
                fun reading(value: Number, unit: String) = if (value.toDouble() > 0) "$value $unit" else "—"
                Text("${copy.heartRate}: ${reading(vitals.heartRate, "bpm")}")
                Text("${copy.oxygen}: ${reading(vitals.spo2, "%")}")
                // Blood pressure is judged by the systolic value alone. 120 and 80 give "120/80
                // mmHg", and a zero systolic gives a dash.
                Text("${copy.bloodPressure}: ${if (vitals.systolic > 0) "${vitals.systolic}/${vitals.diastolic} mmHg" else "—"}")
                Text("${copy.steps}: ${reading(vitals.steps, "")}")
                Text("${copy.respiratoryRate}: ${reading(vitals.respiratoryRate, "/min")}")
                Text("${copy.sleep}: ${reading(vitals.sleepHours, "h")}")
            }
            InfoCard(copy.cloudTitle) {
                Text("${copy.mobileApp} → ${copy.patientWeb}", color = biosphereMuted)
                Text(
                    when (viewModel.wearableCloudSyncState) {
                        WearableCloudSyncState.SYNCED -> copy.cloudSynced
                        WearableCloudSyncState.SYNCING -> copy.syncing
                        WearableCloudSyncState.ERROR -> copy.cloudError
                        WearableCloudSyncState.IDLE -> copy.cloudPending
                    }
                )
                viewModel.wearableServerSyncMessage?.let { Text(it, color = biosphereMuted) }
            }
            InfoCard(copy.rawSignalsTitle) {
                val pipeline = viewModel.rawSignalPipeline
                Text(copy.rawSignalsBody, color = biosphereMuted)
                // Lists every RawSignalType, marked connected when the pipeline reports it among
                // its sources and awaiting otherwise.
                RawSignalType.entries.forEach {
                    Text("${it.label}: ${if (it in pipeline.connectedSources) copy.connectedSource else copy.awaitingSdk}")
                }
                if (pipeline.uploading) LinearProgressIndicator(Modifier.fillMaxWidth())
                pipeline.message?.let { Text(it, color = biosphereMuted) }
                (pipeline.error ?: rawReadError)?.let { Text(it, color = biosphereRed) }
                // Reading and parsing run on the IO dispatcher inside runCatching, so a bad file
                // becomes a message here rather than a crash. Success clears that message and
                // submits the batch. The button is disabled when there is no recording or while an
                // upload runs.
                Button(onClick = {
                    val recording = ppgRecording ?: return@Button
                    scope.launch {
                        withContext(Dispatchers.IO) { runCatching { watchPpgBatch(recording) } }
                            .onSuccess { rawReadError = null; viewModel.submitRawSignal(it) }
                            .onFailure { rawReadError = it.message ?: it.toString() }
                    }
                }, enabled = ppgRecording != null && !pipeline.uploading) {
                    Text(language.text("Upload latest watch PPG", "رفع آخر PPG من الساعة", "بارگذاری آخرین PPG ساعت"))
                }
            }
            InfoCard(copy.permissionsTitle) {
                Text(copy.permissionsBody, color = biosphereMuted)
                val sources = viewModel.healthDiagnostics.sourcePackages
                if (sources.isEmpty()) Text(copy.noData) else sources.forEach { Text("${copy.sourceLabel}: $it") }
            }
            InfoCard(copy.clinicalContextTitle) { Text(copy.clinicalContextBody, color = biosphereMuted) }
        }
    }
}

/** The PPG stream of a unified watch session as one batch of its three channels, frames with a missing channel left out. */
private fun watchPpgBatch(recording: RawRecording): RawSignalBatch {
    val signal = PpgSignal.read(File(recording.folder, "ppg.jsonl"))
    // Keeps the indices of frames where all three channels are finite, so a NaN in any channel
    // drops that whole frame.
    val frames = signal.seconds.indices.filter { i -> (0..2).all { signal.channels[it][i].isFinite() } }
    // The recording's at value is taken as epoch milliseconds for the batch start.
    val startedAt = Instant.ofEpochMilli(recording.at)
    // The rate counts intervals between kept frames over the duration: 251 frames in 10.0 s give
    // 25.0 Hz, and a zero duration gives 0.0. Samples are interleaved frame by frame, so index k
    // holds channel k % 3 of kept frame k / 3; index 4 is channel 1 of the second kept frame. The
    // end is the start plus the duration in whole milliseconds.
    return RawSignalBatch(
        type = RawSignalType.PPG,
        sampleRateHz = if (signal.durationSeconds > 0) (frames.size - 1) / signal.durationSeconds else 0.0,
        channelNames = PpgSignal.KEYS.toList(),
        samples = FloatArray(frames.size * 3) { signal.channels[it % 3][frames[it / 3]].toFloat() },
        startedAt = startedAt,
        endedAt = startedAt.plusMillis((signal.durationSeconds * 1000).toLong()),
    )
}

@Composable
private fun ClinicTab(viewModel: HealthAppViewModel, strings: AppStrings, modifier: Modifier) {
    val snapshot = viewModel.clinicSnapshot
    TabPage(modifier) {
        Row {
            Text(strings.medicalRecords, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = { viewModel.refreshClinicData() }) { Text(strings.refresh) }
        }
        // IDLE shows nothing, and ERROR offers the same reload as the refresh button above.
        when (viewModel.clinicState) {
            ClinicLoadState.LOADING -> LinearProgressIndicator(Modifier.fillMaxWidth())
            ClinicLoadState.READY -> Text(strings.backendConnected, color = biosphereMuted)
            ClinicLoadState.AUTH_REQUIRED -> Text(strings.sessionExpired, color = biosphereRed)
            ClinicLoadState.ERROR -> Button(onClick = { viewModel.refreshClinicData() }) { Text(strings.retry) }
            ClinicLoadState.IDLE -> Unit
        }
        // The message turns red only in the ERROR state and is muted otherwise.
        viewModel.clinicMessage?.let { Text(it, color = if (viewModel.clinicState == ClinicLoadState.ERROR) biosphereRed else biosphereMuted) }
        // listOfNotNull drops absent fields, so an appointment without a clinician reads title,
        // start and location with no empty slot.
        ClinicSection(strings.upcomingAppointmentsTitle, snapshot.appointments, strings.emptyAppointments) {
            listOfNotNull(it.title, it.startsAt, it.clinician, it.location).joinToString(" · ")
        }
        ClinicSection(strings.medicationsTitle, snapshot.medications, strings.emptyMedications) {
            // Medication fields use plain listOf, so all three always take a slot in the line.
            listOf(it.name, it.dose, it.frequency).joinToString(" · ")
        }
        ClinicSection(strings.labResults, snapshot.labResults, strings.emptyLabResults) {
            listOfNotNull(it.title, it.date, it.notes).joinToString(" · ")
        }
        ClinicSection(strings.prescriptions, snapshot.prescriptions, strings.emptyPrescriptions) {
            listOfNotNull(it.title, it.date, it.notes).joinToString(" · ")
        }
    }
}

/**
 * Shows the empty text for an empty list, otherwise one line per item as built by line.
 */
@Composable
private fun <T> ClinicSection(title: String, items: List<T>, empty: String, line: (T) -> String) {
    InfoCard(title) {
        if (items.isEmpty()) Text(empty, color = biosphereMuted) else items.forEach { Text(line(it)) }
    }
}

@Composable
private fun PreventionTab(viewModel: HealthAppViewModel, strings: AppStrings, language: AppLanguage, modifier: Modifier) {
    val risk = viewModel.riskDashboard
    TabPage(modifier) {
        Row {
            Text(strings.detectionPredictionModels, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // Disabled while a prediction load is running.
            TextButton(onClick = { viewModel.refreshRiskPredictions() }, enabled = !risk.loading) { Text(strings.refresh) }
        }
        if (risk.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        risk.error?.let { Text(it, color = biosphereRed) }
        risk.updatedAt?.let { Text("${strings.lastSync}: $it", color = biosphereMuted) }
        risk.supportedModels.forEach { model ->
            InfoCard(language.text(model.titleEn, model.titleAr, model.titleEn)) {
                val prediction = risk.prediction(model)
                if (prediction == null) {
                    Text(language.text("No result yet.", "لا توجد نتيجة بعد.", "هنوز نتیجه‌ای نیست."), color = biosphereMuted)
                } else {
                    Text("${strings.riskScore}: ${prediction.scorePercent}% · ${prediction.riskLevel}", fontWeight = FontWeight.Bold)
                    Text(
                        if (prediction.clinicianReviewed) language.text("Clinician reviewed", "راجعه الطبيب", "بازبینی‌شده توسط پزشک")
                        else language.text("Awaiting clinician review", "بانتظار مراجعة الطبيب", "در انتظار بازبینی پزشک"),
                        color = biosphereMuted
                    )
                    // A factor without a value prints its name alone; one with a value reads
                    // "name: value".
                    prediction.factors.forEach { Text("${it.name}${it.value?.let { value -> ": $value" } ?: ""}") }
                }
            }
        }
    }
}
