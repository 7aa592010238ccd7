/*
 * Holds every patient-facing screen value as Compose state and connects local stores, Health
 * Connect and the remote patient API for one signed-in patient. At construction it sets up
 * notification channels, reads Health Connect availability and starts session verification. A
 * verified identity is then hydrated with a cached and a server profile, triage connectivity is
 * probed, and only after that are clinic data and risk results loaded. Network work runs on
 * Dispatchers.IO inside viewModelScope; the results are applied back on the main dispatcher, and
 * some methods drop them if the signed-in patient changed in the meantime. Every authentication
 * failure or missing session ends in expireAuthenticatedSession, which wipes patient data,
 * notifications and reminders.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.data.BioSphereSystemNotifications
import ai.biosphere.health.data.HealthConnectAvailability
import ai.biosphere.health.data.HealthConnectDiagnostics
import ai.biosphere.health.data.HealthConnectManager
import ai.biosphere.health.data.HealthConnectSnapshot
import ai.biosphere.health.data.NotificationStore
import ai.biosphere.health.data.PlatformSessionStore
import ai.biosphere.health.data.ProfileStore
import ai.biosphere.health.data.ReminderScheduler
import ai.biosphere.health.data.SamsungDashboardSnapshot
import ai.biosphere.health.model.BioSphereNotification
import ai.biosphere.health.model.ClinicLoadState
import ai.biosphere.health.model.ClinicSnapshot
import ai.biosphere.health.model.GeneralInfo
import ai.biosphere.health.model.MobileVitalUpload
import ai.biosphere.health.model.NotificationSeverity
import ai.biosphere.health.model.PlatformAuthState
import ai.biosphere.health.model.PlatformIdentity
import ai.biosphere.health.model.RawSignalBatch
import ai.biosphere.health.model.RawSignalPipelineState
import ai.biosphere.health.model.RiskDashboardState
import ai.biosphere.health.model.TriageConnectivityState
import ai.biosphere.health.model.TriageMessage
import ai.biosphere.health.model.TriageTurnState
import ai.biosphere.health.model.VitalSigns
import ai.biosphere.health.model.WatchInfo
import ai.biosphere.health.model.WearableCloudSyncState
import ai.biosphere.health.network.PlatformApiException
import ai.biosphere.health.network.PlatformAuthRequiredException
import ai.biosphere.health.network.PlatformPatientClient

import android.app.Application
import android.provider.Settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Each network call is wrapped in withContext(Dispatchers.IO) inside viewModelScope, so the state
 * assignments that follow it run back on viewModelScope's main dispatcher, where Compose snapshot
 * state is observed.
 */
class HealthAppViewModel(application: Application) : AndroidViewModel(application) {
    private val store = ProfileStore(application)
    private val healthConnect = HealthConnectManager(application)
    internal val platformSession = PlatformSessionStore(application)
    /**
     * The base address comes from a JVM system property, with a built-in fallback; the client gets
     * the same session store that this class checks through hasSession.
     */
    internal val platformApi = PlatformPatientClient(System.getProperty("biosphere.patientApi", "https://patient-api.example/api/patient/api/v1"), platformSession)
    private val notificationStore = NotificationStore(application)
    private val systemNotifications = BioSphereSystemNotifications(application)
    private val reminderScheduler = ReminderScheduler(application)
    /**
     * ANDROID_ID is used only when it can be read without throwing and has at least 8 characters;
     * a null, unreadable or 6-character value falls back to the stored installationId.
     */
    internal val mobileDeviceId: String = runCatching {
        Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull()?.takeIf { it.length >= 8 } ?: store.installationId

    /**
     * These are replaced from the server or cache in hydrateAuthenticatedPatient and
     * saveGeneralInfo, and reset to defaults when the session is cleared.
     */
    var generalInfo by mutableStateOf(GeneralInfo())
        private set
    var patientId by mutableStateOf<String?>(null)
        private set

    /**
     * saveGeneralInfo and hydrateAuthenticatedPatient move this through IDLE, LOADING, SAVING,
     * SAVED and ERROR; the paired message holds the text to show for the current state.
     */
    var profileSyncState by mutableStateOf(ProfileSyncState.IDLE)
        private set
    var profileSyncMessage by mutableStateOf<String?>(null)
        private set

    /**
     * The name, connection and sync flags are updated from permission checks and Health Connect
     * snapshots; the device name falls back to "Health Connect" when the snapshot's name is blank.
     */
    var watchInfo by mutableStateOf(WatchInfo("Health Connect", false, false))
        private set
    var vitals by mutableStateOf(VitalSigns())
        private set
    var riskDashboard by mutableStateOf(RiskDashboardState())
        private set
    var wearableServerSyncMessage by mutableStateOf<String?>(null)
    var wearableCloudSyncState by mutableStateOf(WearableCloudSyncState.IDLE)
        private set
    /**
     * The same starting message is rebuilt in clearCrossAccountState and
     * clearAuthenticatedPatientState, so a change here must also be made in both of them.
     */
    var rawSignalPipeline by mutableStateOf(
        RawSignalPipelineState(message = "Raw ECG/PPG/IMU requires an approved device SDK connector.")
    )
        private set

    /**
     * This is read once at construction and read again by refreshHealthConnectState; syncWatch
     * will not read data unless it equals AVAILABLE.
     */
    var healthConnectAvailability by mutableStateOf(healthConnect.availability())
        private set
    var healthPermissionsGranted by mutableStateOf(false)
        private set
    var healthConnectSyncing by mutableStateOf(false)
        private set
    var healthConnectMessage by mutableStateOf<String?>(null)
        private set
    var healthLastSyncLabel by mutableStateOf<String?>(null)
        private set
    var healthDiagnostics by mutableStateOf(HealthConnectDiagnostics())
        private set

    var clinicSnapshot by mutableStateOf(ClinicSnapshot())
        private set
    /**
     * Without a stored session the clinic screen starts in AUTH_REQUIRED; with one it starts in
     * IDLE until verifyPlatformSession or refreshClinicData moves it on. The internal setters let
     * code elsewhere in this module write these values.
     */
    var clinicState by mutableStateOf(if (platformSession.hasSession) ClinicLoadState.IDLE else ClinicLoadState.AUTH_REQUIRED)
        internal set
    var clinicMessage by mutableStateOf<String?>(null)
        internal set
    var clinicLoginInProgress by mutableStateOf(false)
        internal set
    /**
     * A stored session starts as CHECKING because init immediately calls verifyPlatformSession.
     * That method still proceeds at this point because platformIdentity is null.
     */
    var platformAuthState by mutableStateOf(
        if (platformSession.hasSession) PlatformAuthState.CHECKING else PlatformAuthState.UNAUTHENTICATED
    )
        internal set
    var platformIdentity by mutableStateOf<PlatformIdentity?>(null)
        private set
    var platformAuthMessage by mutableStateOf<String?>(null)
        internal set
    var triageConnectivity by mutableStateOf(TriageConnectivityState.UNKNOWN)
        internal set
    var triageMessages by mutableStateOf<List<TriageMessage>>(emptyList())
        internal set
    var triageSessionId by mutableStateOf<String?>(null)
        internal set
    var triageTurnState by mutableStateOf(TriageTurnState())
        internal set
    var triageBusy by mutableStateOf(false)
        internal set
    var triageError by mutableStateOf<String?>(null)
        internal set
    var appNotifications by mutableStateOf<List<BioSphereNotification>>(emptyList())
        private set

    /**
     * Properties declared below this block are initialized only after it runs, so nothing reached
     * synchronously from here may read the account-request fields. autoSync is false so that no
     * health sync starts before the session is verified.
     */
    init {
        systemNotifications.ensureChannels()
        refreshHealthConnectState(autoSync = false)
        verifyPlatformSession()
    }

    var accountRequestInProgress by mutableStateOf(false)
        private set
    var accountRequestMessage by mutableStateOf<String?>(null)
        private set
    var accountRequestFailed by mutableStateOf(false)
        private set

    /**
     * This is recomputed on every read from the current list, so it follows
     * refreshNotificationCenter with no separate counter.
     */
    val unreadNotificationCount: Int
        get() = appNotifications.count { !it.read }

    /**
     * Both conditions must hold. Clearing the stored session makes this false at once, even before
     * platformAuthState changes.
     */
    val platformAuthenticated: Boolean
        get() = platformAuthState == PlatformAuthState.AUTHENTICATED && platformSession.hasSession

    val healthPermissions: Set<String>
        get() = healthConnect.requiredPermissions

    /**
     * Rejects the call when not authenticated, then saves on IO. The patient id is captured before
     * the launch so that the result can be compared with the current identity when it arrives.
     */
    fun saveGeneralInfo(value: GeneralInfo, onSuccess: () -> Unit = {}) {
        if (!platformAuthenticated) {
            profileSyncState = ProfileSyncState.ERROR
            profileSyncMessage = "Sign in to your BioSphere account before editing your profile."
            return
        }

        profileSyncState = ProfileSyncState.SAVING
        profileSyncMessage = "Saving your BioSphere profile..."

        val expectedPatientId = platformIdentity?.patientId
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // saveGeneralInfoResult returns a Result, so the failure branch below gets its
                // exceptions rather than having them thrown into the coroutine.
                saveGeneralInfoResult(value)
            }
            // A result for a patient who has since signed out or been switched is dropped.
            if (platformIdentity?.patientId != expectedPatientId) return@launch
            // The response is cached only when an identity is bound. If platformIdentity is null,
            // the response is shown but not stored, and patientId is left unchanged.
            result.onSuccess { response ->
                platformIdentity?.let { identity ->
                    store.saveProfile(response, identity.patientId, identity.userId)
                    patientId = identity.patientId
                }
                generalInfo = response
                profileSyncState = ProfileSyncState.SAVED
                profileSyncMessage = "Profile saved to your BioSphere account."
                onSuccess()
            }.onFailure { error ->
                if (error is PlatformAuthRequiredException) {
                    // expireAuthenticatedSession resets profileSyncState to IDLE through
                    // clearAuthenticatedPatientState, so the ERROR state and message must be
                    // assigned after it.
                    expireAuthenticatedSession("Your BioSphere session expired. Sign in again.")
                    profileSyncState = ProfileSyncState.ERROR
                    profileSyncMessage = "Your BioSphere session expired. Sign in again."
                } else {
                    profileSyncState = ProfileSyncState.ERROR
                    profileSyncMessage = error.message ?: "Unable to save your BioSphere profile."
                }
            }
        }
    }

/**
 * Each parent-care call passes the patient id it expects as owner. parentCareRequest refuses to
 * run the API call unless that patient is still the authenticated one.
 */
internal suspend fun loadParentCare(owner: String): JSONObject =
        parentCareRequest(owner) { platformApi.loadParentCare() }

internal suspend fun createParentCareCode(owner: String, label: String): String =
        parentCareRequest(owner) { platformApi.createParentCareCode(label) }

internal suspend fun acceptParentCareCode(owner: String, code: String): JSONObject =
        parentCareRequest(owner) { platformApi.acceptParentCareCode(code) }

internal suspend fun revokeParentCare(owner: String, id: UUID): JSONObject =
        parentCareRequest(owner) { platformApi.revokeParentCare(id) }

/**
 * Builds a JSON summary holding only the measurements that are present. For example, a snapshot
 * with only a heart rate gives the keys expectedOwner, heartRate and heartRateAt, so its length is
 * 3 and the check passes.
 */
internal suspend fun publishParentCare(owner: String, data: SamsungDashboardSnapshot): JSONObject =
        parentCareRequest(owner) {
            val summary = JSONObject().put("expectedOwner", owner)
            data.heartRate?.let { summary.put("heartRate", it.value).put("heartRateAt", it.at.toString()) }
            data.oxygen?.let { summary.put("oxygen", it.value).put("oxygenAt", it.at.toString()) }
            // The steps entry carries no timestamp of its own and is dated with the device's
            // current local date.
            data.steps?.let { summary.put("steps", it).put("stepsDate", LocalDate.now().toString()) }
            data.sleep?.let { summary.put("sleepMinutes", it.value.toMinutes()).put("sleepAt", it.at.toString()) }
            // expectedOwner is always present, so a length of 1 means no measurement was added.
            // require then throws IllegalArgumentException inside the IO block, and the caller
            // receives it.
            require(summary.length() > 1) { "No Samsung Health measurements to share" }
            platformApi.publishParentCare(summary)
        }

    /**
     * The sharing flag and the publish are two separate guarded requests. If the patient changes
     * between them, the second owner check throws IllegalStateException.
     */
    internal suspend fun syncParentCareIfEnabled(owner: String, data: SamsungDashboardSnapshot) {
        if (parentCareRequest(owner) { platformApi.parentCareSharingEnabled() }) publishParentCare(owner, data)
    }

    /**
     * The owner check runs twice: once before switching threads and again on the IO thread just
     * before action runs. A sign-out or account switch that happens during dispatch therefore
     * aborts with IllegalStateException instead of calling the API.
     */
    private suspend fun <T> parentCareRequest(owner: String, action: () -> T): T {
        check(platformAuthenticated && platformIdentity?.patientId == owner)
        return withContext(Dispatchers.IO) {
            check(platformAuthenticated && platformIdentity?.patientId == owner)
            // action is a plain blocking lambda, not a suspend function, so it has to run inside
            // the IO context.
            action()
        }
    }

    fun refreshHealthConnectState(autoSync: Boolean = false) {
        // When Health Connect is not AVAILABLE, the permission flag and the watch flags are reset
        // synchronously, and no coroutine is started.
        healthConnectAvailability = healthConnect.availability()
        if (healthConnectAvailability != HealthConnectAvailability.AVAILABLE) {
            healthPermissionsGranted = false
            watchInfo = watchInfo.copy(connected = false, synced = false)
            healthConnectMessage =
                when (healthConnectAvailability) {
                    HealthConnectAvailability.UPDATE_REQUIRED ->
                        "Health Connect needs to be installed or updated."
                    HealthConnectAvailability.UNAVAILABLE ->
                        "Health Connect is unavailable on this device."
                    // This branch cannot be reached inside this if; it is there because the when
                    // must list every enum value to be used as an expression.
                    HealthConnectAvailability.AVAILABLE -> null
                }

            return
        }

        // The permission check suspends, so it runs in a coroutine. A thrown exception is treated
        // the same as a refusal, except that the error's own message is shown.
        viewModelScope.launch {
            runCatching { healthConnect.hasRequiredPermissions() }
                .onSuccess { granted ->
                    healthPermissionsGranted = granted
                    watchInfo = watchInfo.copy(connected = granted)
                    healthConnectMessage =
                        if (granted) "Health data access granted."
                        else "Health data permission is required."

                    // Sync starts automatically only when the caller asked for it and every
                    // required permission is granted.
                    if (granted && autoSync) syncWatch()
                }.onFailure { error ->
                    healthPermissionsGranted = false
                    watchInfo = watchInfo.copy(connected = false)
                    healthConnectMessage =
                        error.message ?: "Unable to check Health Connect permissions."
                }
        }
    }

    fun onHealthPermissionsResult(grantedPermissions: Set<String>) {
        // The grant is complete only when the returned set contains every required permission;
        // extra grants are ignored. An empty result makes this false unless the required set is
        // also empty.
        healthPermissionsGranted =
            grantedPermissions.containsAll(healthPermissions)

        watchInfo = watchInfo.copy(connected = healthPermissionsGranted)

        if (healthPermissionsGranted) {
            healthConnectMessage = "Health data access granted."
            // syncWatch checks authentication and permissions again itself, so a grant made while
            // signed out only sets the message.
            syncWatch()
        } else {
            healthConnectMessage =
                "Some Health Connect permissions were not granted."
        }
    }

    fun syncWatch() {
        // Authentication is checked before availability, so a signed-out user sees the account
        // message even when Health Connect is missing.
        if (!platformAuthenticated || platformIdentity?.patientId.isNullOrBlank()) {
            healthConnectMessage = "Verify your BioSphere account before syncing patient health data."
            return
        }

        // An unavailable Health Connect is only rechecked here, without autoSync, so this path
        // never loops back into syncWatch.
        if (healthConnectAvailability != HealthConnectAvailability.AVAILABLE) {
            refreshHealthConnectState(autoSync = false)
            return
        }

        viewModelScope.launch {
            val permissionCheckResult =
                runCatching { healthConnect.hasRequiredPermissions() }

            // Permissions are checked again on every sync. A failed check counts as not granted
            // through getOrDefault(false).
            val hasPermissions = permissionCheckResult.getOrDefault(false)
            healthPermissionsGranted = hasPermissions

            if (!hasPermissions) {
                watchInfo = watchInfo.copy(connected = false, synced = false)
                healthConnectMessage = "Health data permission is required."
                return@launch
            }

            // The syncing flag is set only after the permission gate. It is cleared after
            // runCatching completes, on both success and failure.
            healthConnectSyncing = true
            healthConnectMessage = "Syncing Health Connect data..."

            runCatching { healthConnect.readLatestSnapshot() }
                .onSuccess { snapshot ->
                    healthDiagnostics = snapshot.diagnostics
                    // Fields missing from the snapshot keep their earlier value. A snapshot with
                    // heartRate 72 and spo2 null gives heart rate 72 and keeps the spo2 that was
                    // already shown.
                    vitals = vitals.copy(
                        heartRate = snapshot.heartRate ?: vitals.heartRate,
                        spo2 = snapshot.spo2 ?: vitals.spo2,
                        systolic = snapshot.systolic ?: vitals.systolic,
                        diastolic = snapshot.diastolic ?: vitals.diastolic,
                        respiratoryRate = snapshot.respiratoryRate ?: vitals.respiratoryRate,
                        sleepHours = snapshot.sleepHours ?: vitals.sleepHours,
                        steps = snapshot.steps ?: vitals.steps
                    )

                    // The first positional argument is the displayed name. The watch counts as
                    // synced only if the snapshot holds any data at all.
                    watchInfo = watchInfo.copy(
                        snapshot.deviceName?.takeIf { it.isNotBlank() } ?: "Health Connect",
                        connected = true,
                        synced = snapshot.hasAnyData
                    )

                    // A snapshot without latestRecordedAt sets the label to null and does not keep
                    // the previous label. The pattern is formatted in the device's default time
                    // zone.
                    healthLastSyncLabel = snapshot.latestRecordedAt
                        ?.let {
                            DateTimeFormatter
                                .ofPattern("MMM d, HH:mm")
                                .withZone(ZoneId.systemDefault())
                                .format(it)
                        }

                    healthConnectMessage =
                        if (snapshot.hasAnyData) {
                            "Health data synced successfully."
                        } else {
                            "Connected, but no permitted health records were found yet."
                        }

                    // The upload starts its own coroutine, so the syncing flag below is cleared
                    // without waiting for the server.
                    syncWearableToPlatform(snapshot)
                }
                .onFailure { error ->
                    watchInfo = watchInfo.copy(connected = true, synced = false)
                    healthConnectMessage = error.message ?: "Health data sync failed."
                }

            // This always runs after the read, so the UI never stays in the syncing state after a
            // failed read.
            healthConnectSyncing = false
        }
    }

    /**
     * Turns a snapshot into upload records. Each time falls back from the measurement's own time,
     * to latestRecordedAt, to now. Respiratory rate from the snapshot is not part of this list.
     */
    private fun wearableUploadRecords(snapshot: HealthConnectSnapshot): List<MobileVitalUpload> = buildList {
        // Heart rate
        snapshot.heartRate?.let { hr ->
            val ts = snapshot.heartRateAt ?: snapshot.latestRecordedAt ?: Instant.now()
            // The id combines the type and the epoch milliseconds of the measurement, so uploading
            // the same reading again yields the same id. A reading at epoch millisecond 1000
            // becomes "hc-heart-1000".
            add(MobileVitalUpload("hc-heart-${ts.toEpochMilli()}", "heart_rate", hr.toDouble(), null, "bpm", ts))
        }

        // SpO2
        snapshot.spo2?.let { spo2 ->
            val ts = snapshot.spo2At ?: snapshot.latestRecordedAt ?: Instant.now()
            add(MobileVitalUpload("hc-spo2-${ts.toEpochMilli()}", "spo2", spo2.toDouble(), null, "%", ts))
        }

        // Blood pressure (systolic + diastolic in one record)
        val sys = snapshot.systolic
        val dia = snapshot.diastolic
        // Blood pressure is uploaded only when both values exist, as one record with diastolic in
        // the second value slot; a lone systolic reading is skipped.
        if (sys != null && dia != null) {
            val ts = snapshot.bloodPressureAt ?: snapshot.latestRecordedAt ?: Instant.now()
            add(MobileVitalUpload("hc-bp-${ts.toEpochMilli()}", "blood_pressure", sys.toDouble(), dia.toDouble(), "mmHg", ts))
        }

        // Steps (use today's date as unique ID)
        snapshot.steps?.let { steps ->
            val today = java.time.LocalDate.now().toString()
            val ts = snapshot.stepsAt ?: Instant.now()
            // The steps id uses the local date instead of a timestamp, so every steps upload on
            // the same day carries the same id. Its time falls back straight to now, not to
            // latestRecordedAt.
            add(MobileVitalUpload("hc-steps-$today", "steps", steps.toDouble(), null, "count", ts))
        }

        // Sleep
        snapshot.sleepHours?.let { hours ->
            val ts = snapshot.sleepAt ?: snapshot.latestRecordedAt ?: Instant.now()
            // Sleep is sent as hours, exactly as stored in the snapshot.
            add(MobileVitalUpload("hc-sleep-${ts.toEpochMilli()}", "sleep", hours, null, "hours", ts))
        }
    }

    /**
     * The guards repeat the checks from syncWatch and also skip empty snapshots and empty record
     * lists. Because of this, SYNCING is set only when there is something to send.
     */
    private fun syncWearableToPlatform(snapshot: HealthConnectSnapshot) {
        if (!platformAuthenticated || platformIdentity?.patientId.isNullOrBlank()) return
        if (!snapshot.hasAnyData) return

        val records = wearableUploadRecords(snapshot)
        if (records.isEmpty()) return

        wearableCloudSyncState = WearableCloudSyncState.SYNCING

        viewModelScope.launch {
            withContext(Dispatchers.IO) { syncWearableResult(records) }
                .onSuccess { n ->
                    wearableCloudSyncState = WearableCloudSyncState.SYNCED
                    wearableServerSyncMessage = "$n wearable measurements synced securely to BioSphere."
                    refreshRiskPredictions(force = true)
                }
                .onFailure { e ->
                    wearableCloudSyncState = WearableCloudSyncState.ERROR
                    // After ERROR is set, expireAuthenticatedSession resets wearableCloudSyncState
                    // to IDLE, so an expired session leaves IDLE in place, not ERROR.
                    if (e is PlatformAuthRequiredException || !platformSession.hasSession) {
                        expireAuthenticatedSession("Your BioSphere session expired. Sign in again.")
                    } else {
                        wearableServerSyncMessage =
                            "Wearable data synced on device, but server upload failed: ${e.message ?: "Unknown error"}"
                    }
                }
        }
    }

    /**
     * Requires an authenticated patient. The uploading flag makes this single-flight: a second
     * call while a batch is uploading is ignored without any message.
     */
    fun submitRawSignal(batch: RawSignalBatch) {
        if (!platformAuthenticated || platformIdentity?.patientId.isNullOrBlank()) {
            rawSignalPipeline = rawSignalPipeline.copy(
                message = null,
                error = "Sign in to BioSphere Clinic before uploading raw waveform data."
            )
            return
        }
        if (rawSignalPipeline.uploading) return
        // Validation runs on the calling thread. onFailure is inline, so the return inside it
        // leaves submitRawSignal before any upload state is set.
        val validated = runCatching { batch.validate() }
        validated.onFailure { error ->
            rawSignalPipeline = rawSignalPipeline.copy(
                error = error.message ?: "Invalid raw signal batch",
            )
            return
        }
        rawSignalPipeline = rawSignalPipeline.copy(
            uploading = true,
            error = null,
            message = "Uploading raw ${batch.type.label} recording over the secure BioSphere connection...",
        )
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { submitRawSignalResult(batch) }
            // On success the batch type is added to connectedSources, and a forced risk refresh
            // follows as it does for wearable uploads.
            result.onSuccess { receipt ->
                rawSignalPipeline = rawSignalPipeline.copy(
                    uploading = false,
                    lastReceipt = receipt,
                    connectedSources = rawSignalPipeline.connectedSources + batch.type,
                    message = "${batch.type.label} waveform stored with verified SHA-256 provenance.",
                    error = null,
                )
                refreshRiskPredictions(force = true)
            }.onFailure { error ->
                if (error is PlatformAuthRequiredException || !platformSession.hasSession) {
                    expireAuthenticatedSession("Your BioSphere session expired. Sign in again before uploading raw waveforms.")
                } else {
                    rawSignalPipeline = rawSignalPipeline.copy(
                        uploading = false,
                        message = null,
                        error = error.message ?: "Raw waveform upload failed.",
                    )
                }
            }
        }
    }

    /**
     * When signed out, the whole dashboard is replaced with an error state. force skips the
     * in-flight guard, so two loads can overlap, and whichever finishes last sets the state.
     */
    fun refreshRiskPredictions(force: Boolean = false) {
        if (!platformAuthenticated || platformIdentity?.patientId.isNullOrBlank()) {
            riskDashboard = RiskDashboardState(
                error = "Sign in to BioSphere to view clinician-reviewed model results.",
            )
            return
        }
        if (!force && riskDashboard.loading) return
        riskDashboard = riskDashboard.copy(loading = true, error = null)
        val expectedPatientId = platformIdentity?.patientId
        viewModelScope.launch {
            val dashboard = withContext(Dispatchers.IO) { runCatching { platformApi.loadRiskDashboard() } }
            // A result for a patient who has since signed out or been switched is dropped.
            if (platformIdentity?.patientId != expectedPatientId) return@launch
            dashboard.onSuccess { riskDashboard = it }
                .onFailure { error ->
                    if (error is PlatformAuthRequiredException || !platformSession.hasSession) {
                        expireAuthenticatedSession("Your BioSphere session expired. Sign in again to view risk results.")
                    } else {
                        // A 404 is read as no results yet: it yields the default empty dashboard
                        // instead of an error. Other failures keep the earlier data and only clear
                        // loading.
                        if ((error as? PlatformApiException)?.statusCode == 404) {
                            riskDashboard = RiskDashboardState()
                        } else {
                            riskDashboard = riskDashboard.copy(
                                loading = false,
                                error = error.message ?: "Unable to load validated risk results.",
                            )
                        }
                    }
                }
        }
    }

    /**
     * Returns true when the session remains usable and false when it was cleared.
     * verifyPlatformSession uses this result to choose between AUTHENTICATED and UNAUTHENTICATED.
     */
    internal suspend fun hydrateAuthenticatedPatient(identity: PlatformIdentity): Boolean {
        val accountChanged = store.bindIdentity(identity.patientId, identity.userId)
        // When the bound account changes, the previous account's vitals, clinic data and
        // notifications are wiped before the notification store is bound to the new patient.
        if (accountChanged) clearCrossAccountState()
        notificationStore.bindIdentity(identity.patientId)
        refreshNotificationCenter()

        patientId = identity.patientId
        platformIdentity = identity

        val cached = store.loadCachedProfile(identity.patientId)
        // The cached profile is shown right away, or an empty profile holding only the identity's
        // email, while the server profile loads.
        generalInfo = cached ?: GeneralInfo(email = identity.email.orEmpty())
        profileSyncState = ProfileSyncState.LOADING
        profileSyncMessage = "Loading your BioSphere profile..."

        val serverProfile = withContext(Dispatchers.IO) {
            runCatching { platformApi.loadAuthenticatedProfile(identity.patientId) }
        }

        serverProfile.getOrNull()?.let { profile ->
            store.saveProfile(profile, identity.patientId, identity.userId)
            generalInfo = profile
            profileSyncState = ProfileSyncState.SAVED
            profileSyncMessage = null
            return true
        }

        val error = serverProfile.exceptionOrNull()
        // A failure that is not an authentication failure, with the session still stored, keeps
        // the user signed in with the cached profile and an error message.
        if (error !is PlatformAuthRequiredException && platformSession.hasSession) {
            generalInfo = cached ?: GeneralInfo(email = identity.email.orEmpty())
            profileSyncState = ProfileSyncState.ERROR
            profileSyncMessage = error?.message ?: "Unable to load your BioSphere profile."
            return true
        }

        // This is reached only on an authentication failure or a lost session. The session and
        // local patient data are cleared, and the profile error set after that survives the reset.
        clearAuthenticatedPatientState()
        profileSyncState = ProfileSyncState.ERROR
        profileSyncMessage =
            "Your BioSphere session expired or failed identity validation while loading your profile."
        return false
    }

    /**
     * A zero value means the measurement is absent. Blood pressure counts only when both systolic
     * and diastolic are positive.
     */
    private fun hasAnyVitalData(value: VitalSigns): Boolean =
        value.heartRate > 0 ||
            value.spo2 > 0 ||
            (value.systolic > 0 && value.diastolic > 0) ||
            value.respiratoryRate > 0 ||
            value.sleepHours > 0.0 ||
            value.temperatureC > 0.0 ||
            value.steps > 0

    /**
     * Merges server vitals field by field. Each positive server value replaces the local one, and
     * zeros keep the local value. Server heart rate 0 with spo2 98, over a local heart rate of 70,
     * gives 70 and 98.
     */
    private fun applyServerVitals(snapshot: ClinicSnapshot) {
        val server = snapshot.latestVitals
        // A server snapshot with no positive values leaves both the vitals and the sync label
        // untouched. Respiratory rate is never taken from the server here.
        if (!hasAnyVitalData(server)) return
        val local = vitals
        vitals = local.copy(
            heartRate = server.heartRate.takeIf { it > 0 } ?: local.heartRate,
            spo2 = server.spo2.takeIf { it > 0 } ?: local.spo2,
            systolic = server.systolic.takeIf { it > 0 } ?: local.systolic,
            diastolic = server.diastolic.takeIf { it > 0 } ?: local.diastolic,
            sleepHours = server.sleepHours.takeIf { it > 0.0 } ?: local.sleepHours,
            temperatureC = server.temperatureC.takeIf { it > 0.0 } ?: local.temperatureC,
            steps = server.steps.takeIf { it > 0 } ?: local.steps
        )
        // The label changes only when the server gives a recorded time; otherwise the label from
        // the last Health Connect sync stays.
        snapshot.latestVitalRecordedAt?.let { recordedAt ->
            healthLastSyncLabel = DateTimeFormatter.ofPattern("MMM d, HH:mm")
                .withZone(ZoneId.systemDefault())
                .format(recordedAt)
        }
    }

    /**
     * Returns false only after it has expired the session. Any other probe failure counts as
     * DEGRADED and returns true, so callers go on to load clinic and risk data.
     */
    internal suspend fun updateTriageConnectivityAfterAuth(): Boolean {
        val ai = withContext(Dispatchers.IO) { runCatching { platformApi.probeAiTriage() } }
        val error = ai.exceptionOrNull()
        if (error is PlatformAuthRequiredException || !platformSession.hasSession) {
            expireAuthenticatedSession("Your BioSphere session expired while verifying clinical services. Sign in again.")
            return false
        }
        triageConnectivity = if (ai.isSuccess) TriageConnectivityState.READY else TriageConnectivityState.DEGRADED
        return true
    }

    /**
     * Without a stored session, all patient state is cleared at once. A check already in progress
     * with an identity bound is not started a second time.
     */
    fun verifyPlatformSession() {
        if (!platformSession.hasSession) {
            clearAuthenticatedPatientState()
            platformAuthState = PlatformAuthState.UNAUTHENTICATED
            platformAuthMessage = null
            return
        }
        if (platformAuthState == PlatformAuthState.CHECKING && platformIdentity != null) return

        platformAuthState = PlatformAuthState.CHECKING
        platformAuthMessage = "Verifying secure BioSphere session..."
        // Triage goes to CHECKING together with the session, which also makes
        // refreshTriageConnectivity skip while verification runs.
        triageConnectivity = TriageConnectivityState.CHECKING

        viewModelScope.launch {
            val identityResult = withContext(Dispatchers.IO) { verifyPlatformIdentityResult() }
            identityResult.onSuccess { identity ->
                if (!hydrateAuthenticatedPatient(identity)) {
                    platformAuthState = PlatformAuthState.UNAUTHENTICATED
                    platformAuthMessage = "Your BioSphere session is no longer valid."
                    triageConnectivity = TriageConnectivityState.UNKNOWN
                    clinicState = ClinicLoadState.AUTH_REQUIRED
                    return@onSuccess
                }
                platformAuthState = PlatformAuthState.AUTHENTICATED
                platformAuthMessage = null
                // Clinic and risk data load only after the triage probe confirms the session is
                // still valid; a probe that expired it stops both loads.
                if (updateTriageConnectivityAfterAuth()) {
                    refreshClinicData(force = true)
                    refreshRiskPredictions(force = true)
                }
            }.onFailure { error ->
                if (error is PlatformAuthRequiredException || !platformSession.hasSession) {
                    expireAuthenticatedSession("Your BioSphere session is no longer valid. Sign in again.")
                } else {
                    platformAuthState = PlatformAuthState.ERROR
                    platformAuthMessage = error.message ?: "Unable to verify the BioSphere session."
                    triageConnectivity = TriageConnectivityState.DEGRADED
                    clinicState = ClinicLoadState.ERROR
                }
            }
        }
    }

    fun loginToPlatform(
        identifier: String,
        password: String,
        createAccount: Boolean = false,
    ) {
        // Blank credentials or a login already running are ignored. The same in-progress flag also
        // blocks logoutPlatform.
        if (identifier.isBlank() || password.isBlank() || clinicLoginInProgress) return

        clinicLoginInProgress = true
        platformAuthState = PlatformAuthState.CHECKING
        platformAuthMessage = if (createAccount) "Creating your account..." else "Signing in securely..."
        clinicState = ClinicLoadState.LOADING
        clinicMessage = "Signing in to BioSphere..."
        triageConnectivity = TriageConnectivityState.CHECKING

        // The view model itself is passed into LoginToPlatform, which is invoked as a function
        // object inside viewModelScope.
        viewModelScope.launch { LoginToPlatform(this@HealthAppViewModel, createAccount, identifier, password)() }
    }

    fun clearAccountRequestMessage() {
        accountRequestMessage = null
        accountRequestFailed = false
    }

    /**
     * Single-flight through accountRequestInProgress. The Boolean the server returns selects which
     * of the two confirmation texts is shown.
     */
    fun requestPasswordReset(email: String) {
        if (accountRequestInProgress) return
        accountRequestInProgress = true
        clearAccountRequestMessage()
        viewModelScope.launch {
            withContext(Dispatchers.IO) { runCatching { platformApi.requestPasswordReset(email) } }
                .onSuccess { confirmed ->
                    accountRequestMessage = if (confirmed) {
                        "If an account exists for this email, check your inbox and spam folder for a reset link."
                    } else {
                        "Request received. If an account exists, reset instructions depend on the server's email delivery. If no email arrives, contact BioSphere support."
                    }
                }.onFailure { error ->
                    accountRequestFailed = true
                    accountRequestMessage = error.message ?: "Unable to request a password reset."
                }
            // The in-progress flag is cleared on both success and failure, because the Result is
            // handled without throwing.
            accountRequestInProgress = false
        }
    }

    /**
     * Uses the same flag and message fields as requestPasswordReset, so only one account request
     * can run at a time.
     */
    fun confirmPasswordReset(token: String, password: String) {
        if (accountRequestInProgress) return
        accountRequestInProgress = true
        clearAccountRequestMessage()
        viewModelScope.launch {
            withContext(Dispatchers.IO) { runCatching { platformApi.confirmPasswordReset(token, password) } }
                .onSuccess {
                    accountRequestMessage = "Password updated. Return to sign in with your new password."
                }.onFailure { error ->
                    accountRequestFailed = true
                    accountRequestMessage = error.message ?: "Unable to reset your password."
                }
            accountRequestInProgress = false
        }
    }

    fun refreshClinicData(force: Boolean = false) {
        // The patient id is captured before the guard and the launch, and that same id is used for
        // the request and for the stale-result check.
        val expectedPatientId = platformIdentity?.patientId

        if (!platformAuthenticated || expectedPatientId.isNullOrBlank()) {
            clinicState = ClinicLoadState.AUTH_REQUIRED
            clinicMessage = null
            return
        }

        // Without force, a load already running is not duplicated; forced calls from verification
        // always start a new load.
        if (!force && clinicState == ClinicLoadState.LOADING) return

        clinicState = ClinicLoadState.LOADING
        clinicMessage = "Loading clinic data..."

        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { platformApi.loadClinicSnapshot(expectedPatientId) }
            }
            // A result for a patient who has since signed out or been switched is dropped.
            if (platformIdentity?.patientId != expectedPatientId) return@launch

            // Server vitals are merged before READY is set, and the notifications and reminders
            // are rebuilt from the same snapshot.
            result.onSuccess { snapshot ->
                clinicSnapshot = snapshot
                applyServerVitals(snapshot)
                clinicState = ClinicLoadState.READY
                clinicMessage = null
                syncClinicNotifications(snapshot)
                reminderScheduler.schedule(snapshot)
            }.onFailure { error ->
                if (error is PlatformAuthRequiredException || !platformSession.hasSession) {
                    // expireAuthenticatedSession sets clinicState to AUTH_REQUIRED and clears the
                    // message, so the message is assigned after it.
                    expireAuthenticatedSession("Your BioSphere session has expired. Please sign in again.")
                    clinicMessage = "Your BioSphere session has expired. Please sign in again."
                } else {
                    clinicState = ClinicLoadState.ERROR
                    clinicMessage = error.message ?: "Unable to load clinic data."
                }
            }
        }
    }

    /**
     * Shares clinicLoginInProgress with loginToPlatform, so login and logout cannot overlap. A
     * failed server logout is ignored, and the local state is cleared in every case.
     */
    fun logoutPlatform() {
        if (clinicLoginInProgress) return
        clinicLoginInProgress = true
        platformAuthState = PlatformAuthState.CHECKING
        platformAuthMessage = "Signing out securely..."

        viewModelScope.launch {
            withContext(Dispatchers.IO) { runCatching { platformApi.logout() } }
            clearAuthenticatedPatientState()
            platformAuthState = PlatformAuthState.UNAUTHENTICATED
            platformAuthMessage = null
            clinicLoginInProgress = false
        }
    }

    /**
     * Resets the previous account's data but keeps the session, identity and profile that are
     * being bound. The watch's connected value follows the device-level permission flag.
     */
    private fun clearCrossAccountState() {
        vitals = VitalSigns()
        watchInfo = WatchInfo("Health Connect", healthPermissionsGranted, false)
        healthLastSyncLabel = null
        wearableServerSyncMessage = null
        wearableCloudSyncState = WearableCloudSyncState.IDLE
        rawSignalPipeline = RawSignalPipelineState(
            message = "Raw ECG/PPG/IMU requires an approved device SDK connector.",
        )
        riskDashboard = RiskDashboardState()
        clinicSnapshot = ClinicSnapshot()
        clinicState = ClinicLoadState.IDLE
        clinicMessage = null
        newTriageAssessment()
        notificationStore.clearAll()
        reminderScheduler.cancelAll()
        systemNotifications.cancelAll()
        refreshNotificationCenter()
    }

    /**
     * The session is cleared first, so platformAuthenticated turns false at once and pending
     * patient-id checks drop late results. The caller still has to set platformAuthState.
     */
    internal fun clearAuthenticatedPatientState() {
        platformSession.clear()
        store.clearPatientData()
        platformIdentity = null
        patientId = null
        generalInfo = GeneralInfo()
        profileSyncState = ProfileSyncState.IDLE
        profileSyncMessage = null
        triageConnectivity = TriageConnectivityState.UNKNOWN
        clinicSnapshot = ClinicSnapshot()
        clinicState = ClinicLoadState.AUTH_REQUIRED
        clinicMessage = null
        vitals = VitalSigns()
        watchInfo = WatchInfo("Health Connect", healthPermissionsGranted, false)
        healthLastSyncLabel = null
        healthConnectMessage = null
        wearableServerSyncMessage = null
        wearableCloudSyncState = WearableCloudSyncState.IDLE
        rawSignalPipeline = RawSignalPipelineState(
            message = "Raw ECG/PPG/IMU requires an approved device SDK connector.",
        )
        riskDashboard = RiskDashboardState()
        newTriageAssessment()
        notificationStore.clearAll()
        reminderScheduler.cancelAll()
        systemNotifications.cancelAll()
        refreshNotificationCenter()
    }

    /**
     * This is the single route every authentication failure in this class takes: it clears
     * everything and leaves the user signed out with the given message.
     */
    internal fun expireAuthenticatedSession(message: String) {
        clearAuthenticatedPatientState()
        platformAuthState = PlatformAuthState.UNAUTHENTICATED
        platformAuthMessage = message
    }

    /**
     * A check already running is not repeated. A signed-out user gets UNKNOWN without any network
     * call.
     */
    fun refreshTriageConnectivity() {
        if (!platformAuthenticated) {
            triageConnectivity = TriageConnectivityState.UNKNOWN
            return
        }
        if (triageConnectivity == TriageConnectivityState.CHECKING) return

        triageConnectivity = TriageConnectivityState.CHECKING

        viewModelScope.launch { updateTriageConnectivityAfterAuth() }
    }

    /**
     * Starts over with no session id, so the next message is sent without one. This also clears
     * triageBusy and any error.
     */
    fun newTriageAssessment() {
        triageSessionId = null
        triageMessages = emptyList()
        triageTurnState = TriageTurnState()
        triageBusy = false
        triageError = null
    }

    fun clearTriageError() {
        triageError = null
    }

    /**
     * The trimmed text is appended as the user's message before the network call. The session id
     * is captured now, so the call uses the id that was current when the user sent it.
     */
    fun sendTriageMessage(message: String) {
        val clean = message.trim()
        if (clean.isBlank() || triageBusy) return
        if (!platformAuthenticated) {
            triageError = "Your secure BioSphere session is not active. Please sign in again."
            return
        }
        triageBusy = true
        triageError = null
        triageMessages = triageMessages + TriageMessage(clean, mine = true)
        val existingSessionId = triageSessionId
        viewModelScope.launch { runTriageMessage(existingSessionId, clean) }
    }

    /**
     * Reloads the whole list from the store; every method that changes notifications calls this
     * afterwards so that the unread count stays current.
     */
    fun refreshNotificationCenter() {
        appNotifications = notificationStore.load()
    }

    fun markAllNotificationsRead() {
        notificationStore.markAllRead()
        refreshNotificationCenter()
    }

    fun markNotificationRead(id: String) {
        notificationStore.markRead(id)
        refreshNotificationCenter()
    }

    /**
     * Only the earliest appointment whose status is scheduled, compared case-insensitively,
     * produces an entry. Its id comes from the appointment id, so repeated syncs update the same
     * entry.
     */
    private fun syncClinicNotifications(snapshot: ClinicSnapshot) {
        snapshot.appointments
            .filter { it.status.equals("scheduled", ignoreCase = true) }
            .sortedWith(ClinicAppointmentStartsAtComparator())
            .firstOrNull()
            ?.let { appointment ->
                notificationStore.upsert(
                    BioSphereNotification(
                        id = "clinic-upcoming-${appointment.id}",
                        titleEn = "Upcoming appointment",
                        titleAr = "موعد قادم",
                        bodyEn = "${appointment.specialty ?: appointment.title} • ${appointment.clinician ?: "BioSphere Clinic"}",
                        bodyAr = "${appointment.specialty ?: appointment.title} • ${appointment.clinician ?: "عيادة BioSphere"}",
                        severity = NotificationSeverity.INFO,
                        sourceRoute = "clinic",
                    )
                )
            }

        val activeMedications = snapshot.medications.filter { it.active }
        // One fixed-id entry covers all active medications. A count of 1 reads "1 active
        // medication" and a count of 3 reads "3 active medications". These entries go only to the
        // in-app store.
        if (activeMedications.isNotEmpty()) {
            notificationStore.upsert(
                BioSphereNotification(
                    id = "clinic-active-medications",
                    titleEn = "Active medications",
                    titleAr = "الأدوية الحالية",
                    bodyEn = "${activeMedications.size} active medication${if (activeMedications.size == 1) "" else "s"} in your BioSphere record.",
                    bodyAr = "لديك ${activeMedications.size} أدوية حالية في سجل BioSphere.",
                    severity = NotificationSeverity.INFO,
                    sourceRoute = "clinic",
                )
            )
        }
        refreshNotificationCenter()
    }

    /**
     * Only emergency and urgent levels raise a notification. Lowercasing with Locale.ROOT lets
     * "URGENT" match the same way in every locale.
     */
    internal fun addTriageSafetyNotificationIfNeeded(sessionId: String, state: TriageTurnState) {
        val urgency = state.urgency?.lowercase(Locale.ROOT) ?: return
        if (urgency != "emergency" && urgency != "urgent") return
        // The id combines the session and the level, so each session raises each level at most
        // once. Session "s1" at "Emergency" becomes "triage-safety-s1-emergency".
        val id = "triage-safety-$sessionId-$urgency"
        if (notificationStore.contains(id)) return
        val emergency = urgency == "emergency"
        val notification = BioSphereNotification(
            id = id,
            titleEn = if (emergency) "Emergency escalation" else "Urgent clinical assessment",
            titleAr = if (emergency) "تصعيد طارئ" else "تقييم سريري عاجل",
            bodyEn = if (emergency) {
                "Your AI triage detected emergency-level safety flags. Follow the safety instructions and seek urgent help."
            } else {
                "Your AI triage requires prompt clinical attention. Follow the instructions shown in the assessment."
            },
            bodyAr = if (emergency) {
                "اكتشف الفرز الذكي مؤشرات سلامة بمستوى طارئ. اتبع تعليمات السلامة واطلب المساعدة العاجلة."
            } else {
                "يتطلب تقييم الفرز الذكي اهتماماً سريرياً سريعاً. اتبع التعليمات الظاهرة في التقييم."
            },
            severity = if (emergency) NotificationSeverity.EMERGENCY else NotificationSeverity.URGENT,
            read = false,
            sourceRoute = "emergency",
        )
        // With update set to false the stored entry is not overwritten, and unlike the clinic
        // entries this one is also posted as a system notification.
        notificationStore.upsert(notification, update = false)
        systemNotifications.post(notification)
        refreshNotificationCenter()
    }

    override fun onCleared() {
        super.onCleared()
    }
}
