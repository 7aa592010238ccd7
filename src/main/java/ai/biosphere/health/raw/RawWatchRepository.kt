/*
 * Keeps one app-wide picture of raw sensor recordings made on a paired watch and copied to the
 * phone through the Wearable Data Layer. The open, start and sync commands run on one background
 * executor. Each looks up reachable nodes that have the recorder capability, sends messages or
 * launches a remote activity, and reports progress by copying a new value into a StateFlow. Data
 * items from the watch go through receive, which stores capabilities, shows status for the current
 * request, or checks a session archive and writes it under the recordings folder. loadHistory then
 * rebuilds the recording list from disk. The active and received request ids in SharedPreferences
 * link start to receive, so only items for the current request change the busy flag through the
 * status and already-stored paths.
 */
package ai.biosphere.health.raw

import ai.biosphere.rawbridge.SessionArchive
import ai.biosphere.rawbridge.SignalSummary
import ai.biosphere.rawbridge.UnifiedArchive
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.wear.remote.interactions.RemoteActivityHelper
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so instances come only from get in the companion object, and every
 * caller shares the same state and executor.
 */
class RawWatchRepository private constructor(context: Context) {
    private val app = context.applicationContext
    /**
     * A single thread runs all blocking Tasks.await calls in order. The same executor also runs
     * RemoteActivityHelper work and the completion listeners.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val prefs = app.getSharedPreferences("raw_watch", Context.MODE_PRIVATE)
    private val root = File(app.filesDir, "raw-recordings")
    /**
     * Holds latest stream values for each unified session directory. Entries are only added, so a
     * directory's values are read from disk once and then reused on every history reload.
     */
    private val latestCache = ConcurrentHashMap<String, JSONObject>()
    /**
     * The initial state is seeded from preferences, so capabilities and the last-received time
     * survive a restart. The recording list stays empty until the queued refresh finishes.
     */
    private val mutable = MutableStateFlow(
        RawWatchState(
            capabilities = prefs.getString("capabilities", "").orEmpty(),
            lastReceivedAt = prefs.getLong("last_received", 0),
        ),
    )
    val state: StateFlow<RawWatchState> = mutable

    /**
     * Queues refresh on the executor, so construction returns before any history or node lookup is
     * done.
     */
    init { refresh() }

    /**
     * Fails unless exactly one reachable node has the recorder capability. Only "hr" and "spo2"
     * are passed on as the mode query, so openWatch("ecg") opens the dashboard with no mode.
     */
    fun openWatch(mode: String? = null) = io.execute {
        runCatching {
            val nodes = Tasks.await(
                Wearable.getCapabilityClient(app).getCapability("biosphere_raw_watch", CapabilityClient.FILTER_REACHABLE),
                15, TimeUnit.SECONDS,
            ).nodes
            require(nodes.size == 1) { "Connect one paired BioSphere watch" }
            val view = Uri.parse("biosphereraw://dashboard").buildUpon().apply {
                if (mode == "hr" || mode == "spo2") appendQueryParameter("mode", mode)
            }.build()
            val intent = Intent(Intent.ACTION_VIEW, view).addCategory(Intent.CATEGORY_BROWSABLE)
            val task = RemoteActivityHelper(app, io).startRemoteActivity(intent, nodes.single().id)
            // A launch failure only changes the status text. busy is left alone because opening
            // the dashboard never sets it.
            task.addListener({
                runCatching { task.get() }.onFailure { error ->
                    mutable.update { it.copy(status = "Open BioSphere manually on your watch: ${error.message}") }
                }
            }, io)
        }.onFailure {
            mutable.update { current -> current.copy(status = "Could not open watch: ${it.message}") }
        }
    }

    fun start(mode: String) {
        // Accepts only ppg and ecg. The busy check stops a second start while a recording request
        // is still open.
        if (mode !in setOf("ppg", "ecg") || mutable.value.busy) return
        mutable.update { it.copy(busy = true, status = "Connecting to watch…") }
        io.execute {
            try {
                val nodes = Tasks.await(
                    Wearable.getCapabilityClient(app).getCapability("biosphere_raw_watch", CapabilityClient.FILTER_REACHABLE),
                    15, TimeUnit.SECONDS,
                ).nodes
                // Any failed check or await below lands in the catch at the end, which removes the
                // active request and clears busy.
                check(nodes.isNotEmpty()) { "No BioSphere watch reachable. Check Bluetooth and open BioSphere on your paired watch." }
                check(nodes.size == 1) { "More than one recorder watch is connected. Disconnect the extra watch first." }
                val node = nodes.single()
                val id = UUID.randomUUID().toString()
                val issuedAt = System.currentTimeMillis()
                val request = JSONObject().put("id", id).put("mode", mode).put("issued_at", issuedAt)
                // The request id is stored before the message is sent, so watch status items that
                // arrive right away already match active_request. Removing received_request makes
                // sure the new id does not count as finished.
                prefs.edit().putString("active_request", id).putLong("requested_at", issuedAt).remove("received_request").apply()
                Tasks.await(
                    Wearable.getMessageClient(app).sendMessage(node.id, "$PREFIX/start", request.toString().toByteArray()),
                    15, TimeUnit.SECONDS,
                )
                // Chooses which watch screen authority the deep link names, based on whether this
                // app's package name ends in ".rawcapture".
                val captureAuthority = if (app.packageName.endsWith(".rawcapture")) "capture" else "capture-main"
                val view = Uri.parse("biosphereraw://$captureAuthority?id=$id")
                val intent = Intent(Intent.ACTION_VIEW, view).addCategory(Intent.CATEGORY_BROWSABLE)
                val openTask = RemoteActivityHelper(app, io).startRemoteActivity(intent, node.id)
                openTask.addListener({
                    try {
                        openTask.get()
                    } catch (error: Exception) {
                        // Task failures usually wrap the real error, so the cause's message is
                        // preferred when there is one.
                        val raw = error.cause?.message ?: error.message
                        mutable.update {
                            it.copy(
                                busy = false,
                                status = "Could not open watch recorder: $raw. Open BioSphere Raw on the watch and retry.",
                            )
                        }
                    }
                }, io)
                mutable.update { it.copy(status = "Opening recorder on watch. Allow sensor access if prompted.") }
                // After 110 seconds this gives up waiting, but only if the same request is still
                // active and still busy. active_request is kept, so a session that arrives later
                // still clears its request.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (prefs.getString("active_request", "") == id && mutable.value.busy) {
                        mutable.update {
                            it.copy(
                                busy = false,
                                status = "No completed file received yet. Keep the devices connected and use Sync history to retry.",
                            )
                        }
                    }
                }, 110_000)
            } catch (error: Exception) {
                // Removing the id makes receive ignore any late status items for a request that
                // never started.
                prefs.edit().remove("active_request").apply()
                mutable.update { it.copy(busy = false, status = "Could not start: ${error.cause?.message ?: error.message}") }
            }
        }
    }

    fun sync() {
        // The syncing flag blocks overlapping syncs; the finally block below always resets it.
        if (mutable.value.syncing) return
        mutable.update { it.copy(syncing = true, status = "Checking watch and saved sessions…") }
        io.execute {
            try {
                val nodes = Tasks.await(
                    Wearable.getCapabilityClient(app).getCapability("biosphere_raw_watch", CapabilityClient.FILTER_REACHABLE),
                    15, TimeUnit.SECONDS,
                ).nodes
                mutable.update { it.copy(connected = nodes.isNotEmpty()) }
                // Unlike start, the sync message goes to every reachable node. Each send waits up
                // to 15 seconds, and one failure skips the rest and goes to the catch.
                nodes.forEach { node ->
                    Tasks.await(
                        Wearable.getMessageClient(app).sendMessage(node.id, "$PREFIX/sync", ByteArray(0)),
                        15, TimeUnit.SECONDS,
                    )
                }
                // All data items stored for this app are fetched, and only session paths are
                // passed to receive. The buffer is released in finally even if receive throws part
                // way through.
                val items = Tasks.await(Wearable.getDataClient(app).dataItems, 30, TimeUnit.SECONDS)
                try {
                    items.filter { it.uri.path?.startsWith("$PREFIX/session/") == true }.forEach(::receive)
                } finally {
                    items.release()
                }
                loadHistory()
                // While a recording request is busy, its more specific status is not overwritten.
                if (!mutable.value.busy) mutable.update {
                    it.copy(
                        status = if (nodes.isEmpty()) "Showing saved recordings. Watch is currently offline." else
                            "Saved history refreshed. Pending watch files will appear automatically.",
                    )
                }
            } catch (error: Exception) {
                mutable.update { it.copy(status = "Sync failed; saved files are kept: ${error.cause?.message ?: error.message}") }
            } finally {
                mutable.update { it.copy(syncing = false) }
            }
        }
    }

    /**
     * History loads first, so saved recordings show even when the watch is offline. A failed
     * capability lookup is dropped and leaves connected unchanged.
     */
    fun refresh() = io.execute {
        loadHistory()
        runCatching {
            val nodes = Tasks.await(
                Wearable.getCapabilityClient(app).getCapability("biosphere_raw_watch", CapabilityClient.FILTER_REACHABLE),
                15, TimeUnit.SECONDS,
            ).nodes
            mutable.update { it.copy(connected = nodes.isNotEmpty()) }
        }
    }

    /**
     * Sorts incoming items by path into three kinds: capabilities, request status and session
     * archives. Any other path is ignored.
     */
    fun receive(item: DataItem) {
        val path = item.uri.path ?: return
        val map = DataMapItem.fromDataItem(item).dataMap
        if (path == "$PREFIX/capabilities") {
            val json = map.getString("json") ?: return
            // Capability JSON over 256 KiB is dropped. Text that does not parse as JSON throws
            // before it is saved, and runCatching discards the error.
            if (json.length > 256 * 1024) return
            runCatching {
                JSONObject(json)
                prefs.edit().putString("capabilities", json).apply()
                mutable.update { it.copy(capabilities = json) }
            }
            return
        }
        if (path == "$PREFIX/status") {
            val requestId = map.getString("request_id") ?: return
            val active = prefs.getString("active_request", "")
            // Status is shown only for the active request, and only until that request has been
            // marked received. This keeps a late "recording" update from setting busy again after
            // the file arrived.
            if (requestId != active || requestId == prefs.getString("received_request", "")) return
            val phase = map.getString("phase") ?: return
            val message = when (phase) {
                "requested" -> "Watch is preparing the recorder…"
                "recording" -> "Recording on watch · ${map.getLong("count")} samples"
                "queued" -> "Recording saved on watch. Transferring to phone…"
                "error" -> "Watch could not record: ${map.getString("detail")}"
                else -> return
            }
            // Every known phase except "error" keeps busy true. An unknown phase returns earlier
            // without any change.
            mutable.update { it.copy(busy = phase != "error", status = message) }
            return
        }
        if (!path.startsWith("$PREFIX/session/")) return
        try {
            val protocol = map.getInt("protocol")
            // Protocol 2 sessions go through UnifiedArchive. Protocol 1 sessions go through
            // SessionArchive, and their ids must match the sdk_(ppg|ecg)_ pattern followed by 13
            // digits.
            require(protocol in 1..2) { "Unsupported recording protocol" }
            val sessionId = requireNotNull(map.getString("session_id"))
            // The session id inside the map must match the item path, so one session cannot be
            // stored under another session's path.
            require(path == "$PREFIX/session/$sessionId") { "Recording identity mismatch" }
            val mode = requireNotNull(map.getString("mode"))
            val approvedCount = map.getLong("count")
            val digest = requireNotNull(map.getString("sha256"))
            val validSession = if (protocol == 2) UnifiedArchive.isSession(sessionId) else
                sessionId.matches(Regex("sdk_(ppg|ecg)_[0-9]{13}"))
            require(validSession) { "Invalid session identity" }
            // A matching transfer receipt means this session was already stored
            val cachedDigest = File(root, "$sessionId/transfer.sha256")
            // A receipt of exactly 64 characters, the length of a hex SHA-256, that equals the
            // incoming digest means the archive was already stored. In that case nothing is
            // downloaded, and only the active request is marked received.
            if (cachedDigest.isFile && cachedDigest.length() == 64L && cachedDigest.readText() == digest) {
                val requestId = map.getString("request_id").orEmpty()
                if (requestId.isNotBlank() && requestId == prefs.getString("active_request", "")) {
                    prefs.edit().putString("received_request", requestId).apply()
                    mutable.update {
                        it.copy(busy = false, status = "Recording already verified and saved on this phone.")
                    }
                }
                return
            }
            val asset = requireNotNull(map.getAsset("archive"))
            val descriptor = Tasks.await(Wearable.getDataClient(app).getFdForAsset(asset), 30, TimeUnit.SECONDS)
            // Recorded before the archive is written, so this tells a first arrival apart from a
            // session whose directory already existed.
            val existing = File(root, sessionId).isDirectory
            val directory = try {
                val stream = requireNotNull(descriptor.inputStream) { "Recording asset unavailable" }
                if (protocol == 2) {
                    UnifiedArchive.receive(root, sessionId, digest, stream)
                } else {
                    SessionArchive.receive(root, sessionId, mode, approvedCount, digest, stream)
                }
            } finally {
                // The asset descriptor is released whether the archive write succeeds or throws.
                descriptor.release()
            }
            val metadata = JSONObject(File(directory, "metadata.json").readText())
            // For protocol 1 the stored metadata must repeat the count and mode the watch sent.
            // Protocol 2 skips this check.
            require(protocol == 2 || (metadata.getLong("count") == approvedCount && metadata.getString("mode") == mode)) {
                "Recording metadata mismatch"
            }
            // A session whose directory already existed keeps the stored last-received time. Only
            // a new directory updates it.
            val at = if (existing) prefs.getLong("last_received", 0) else System.currentTimeMillis()
            if (!existing) prefs.edit().putLong("last_received", at).apply()
            val completedRequest = map.getString("request_id").orEmpty()
            if (completedRequest.isNotBlank() && completedRequest == prefs.getString("active_request", "")) {
                prefs.edit().putString("received_request", completedRequest).apply()
            }
            loadHistory()
            // busy is cleared when this item's request id equals the active one. If no request is
            // active and the item has no request id, both read as empty, so busy is cleared as
            // well.
            mutable.update { current ->
                current.copy(
                    busy = if (completedRequest == prefs.getString("active_request", "")) false else current.busy,
                    status = "Received and verified ${metadata.optString("mode", mode).uppercase()} session from watch.",
                    lastReceivedAt = at,
                )
            }
        } catch (error: Exception) {
            // Any rejected or failed transfer clears busy, even when the item belongs to another
            // request.
            val raw = error.cause?.message ?: error.message
            mutable.update {
                it.copy(
                    busy = false,
                    status = "Recording transfer not accepted: $raw. Original stays on watch.",
                )
            }
        }
    }

    /**
     * Lists the session directories under root and builds a recording from each. A directory whose
     * files are missing or do not match is dropped through getOrNull. The list is sorted by start
     * time with the newest first.
     */
    private fun loadHistory() {
        val items = root.listFiles().orEmpty()
            .filter {
                it.isDirectory && (
                    UnifiedArchive.isSession(it.name) ||
                        it.name.matches(Regex("sdk_(ppg|ecg)_[0-9]{13}"))
                    )
            }
            .mapNotNull {
                runCatching {
                    val metadata = JSONObject(File(it, "metadata.json").readText())
                    val mode = metadata.getString("mode")
                    // Protocol 1 directories need a ppg or ecg mode, a transfer receipt, and a CSV
                    // summary whose row count equals the metadata count.
                    if (!UnifiedArchive.isSession(it.name)) {
                        require(mode == "ppg" || mode == "ecg")
                        require(File(it, "transfer.sha256").isFile)
                        val summary = SignalSummary.read(File(it, "$mode.csv"))
                        require(summary.count == metadata.getLong("count"))
                        RawRecording(it.name, mode, summary.count, metadata.getLong("start_epoch_ms"), it, summary, metadata.optString("stop_reason"), metadata)
                    } else {
                        require(File(it, "transfer.sha256").isFile)
                        val counts = metadata.getJSONObject("counts")
                        // The total adds up every stream count. For example, counts
                        // {"ppg":500,"ecg":250} give 750.
                        val total = counts.keys().asSequence().sumOf { key -> counts.getLong(key) }
                        // Starts from a copy of latest_values made through toString, so the
                        // metadata object is not changed. For each listed stream that has no value
                        // yet, it reads the last line of that stream's .jsonl file and takes its
                        // "values" object. A stream that fails to read is skipped.
                        val latest = latestCache[it.name] ?: run {
                            val latestValues = metadata.optJSONObject("latest_values")
                            val values = JSONObject(latestValues?.toString() ?: "{}")
                            counts.keys().asSequence()
                                .filter {
                                    it in setOf(
                                        "ppg", "ppg100", "heart_rate", "ecg", "spo2", "bia",
                                        "sweat_loss", "sdk_accelerometer"
                                    ) && !values.has(it)
                                }.forEach { stream ->
                                    runCatching {
                                        File(it, "$stream.jsonl").useLines { lines -> lines.lastOrNull() }
                                            ?.let(::JSONObject)
                                            ?.optJSONObject("values")
                                            ?.let { fields -> values.put(stream, fields) }
                                    }
                                }
                            // putIfAbsent returns the object another thread stored first, so every
                            // caller ends up using the same cached values.
                            latestCache.putIfAbsent(it.name, values) ?: values
                        }
                        RawRecording(
                            it.name, mode, total, metadata.getLong("start_epoch_ms"), it,
                            null, metadata.optString("stop_reason"), metadata,
                            true, latest,
                        )
                    }
                }.getOrNull()
            }
            .sortedByDescending { it.at }
        // The whole recording list is replaced at once, so collectors never see a half-built list.
        mutable.update { it.copy(recordings = items) }
    }

    companion object {
        const val PREFIX = "/biosphere/raw"
        @Volatile private var instance: RawWatchRepository? = null
        /**
         * Double-checked locking on a volatile field creates one instance. Only the application
         * context is kept, so any Context may be passed in.
         */
        fun get(context: Context): RawWatchRepository = instance ?: synchronized(this) {
            instance ?: RawWatchRepository(context).also { instance = it }
        }
    }
}
