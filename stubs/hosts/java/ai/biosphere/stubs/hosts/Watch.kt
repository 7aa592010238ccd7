// Stand-in for the paired watch running the BioSphere watch app: it records sessions from the signal
// files a run supplies (Hosts.watchSignal), packs them with the project's own archive code and
// publishes them as data items, delivered as Play services would (RawWatchListenerService and
// DataClient.getDataItems). It also answers remote-activity launches.
package ai.biosphere.stubs.hosts

import ai.biosphere.rawbridge.SessionArchive
import ai.biosphere.rawbridge.UnifiedArchive
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.wear.remote.interactions.RemoteActivityHelper
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.WearableListenerService
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Plays the paired watch: receive runs each phone message on one worker thread, where a start
 * turns <mode>.csv into a protocol-1 session and a sync packs all .jsonl files into one protocol-2
 * session. publish keeps each item by path for items(), keeps archive bytes by digest for asset(),
 * and hands items to the app's listener service through the outbox. reset clears all of this
 * between runs.
 */
internal object Watch {
    const val CAPABILITY = "biosphere_raw_watch"
    private const val NODE = "biosphere-watch"
    private const val PREFIX = "/biosphere/raw"
    private val node = WatchNode(NODE, "BioSphere watch (stand-in)")

    private val signals = ConcurrentHashMap<String, ByteArray>()
    private val published = ConcurrentHashMap<String, DataItem>()
    private val assets = ConcurrentHashMap<String, ByteArray>()
    private val packed = ConcurrentHashMap.newKeySet<String>()
    val messages = CopyOnWriteArrayList<String>()
    val opened = CopyOnWriteArrayList<Uri>()
    private var worker: ExecutorService? = null
    private var delivery: ExecutorService? = null
    private var listener: WearableListenerService? = null
    private val outbox = ConcurrentLinkedQueue<DataItem>()
    private var creating = false
    private var remoteReceiver: Any? = null

    fun supply(name: String, bytes: ByteArray) {
        signals[name] = bytes
    }

    /**
     * The watch counts as connected only while some signal file has been supplied; with none, no
     * node is reported and receive throws.
     */
    fun nodes(): Set<WatchNode> = if (signals.isEmpty()) emptySet() else setOf(node)

    fun items(): List<DataItem> = published.values.toList()

    fun asset(digest: String?): ByteArray? = digest?.let(assets::get)

    /** A message from the phone; the watch handles it on its own thread. Returns the request id. */
    @Synchronized
    fun receive(nodeId: String, path: String, data: ByteArray): Int {
        check(nodeId == NODE && signals.isNotEmpty()) { "Target node not connected: $nodeId" }
        messages += "$path ${String(data)}".trim()
        val executor = worker ?: Executors.newSingleThreadExecutor().also { worker = it }
        executor.execute {
            runCatching {
                publishCapabilities()
                when (path) {
                    "$PREFIX/start" -> JSONObject(String(data)).let { record(it.getString("id"), it.getString("mode")) }
                    "$PREFIX/sync" -> packStreams()
                }
            }.onFailure { System.err.println("[watch stand-in] $path failed: $it") }
        }
        return messages.size
    }

    /** {"<stream>": true} for each signal file the watch holds. */
    private fun publishCapabilities() {
        val json = JSONObject()
        signals.keys.sorted().forEach { json.put(it.substringBeforeLast('.'), true) }
        publish("$PREFIX/capabilities") { putString("json", json.toString()) }
    }

    private fun status(requestId: String, phase: String, count: Long = 0, detail: String = "") =
        publish("$PREFIX/status") {
            putString("request_id", requestId)
            putString("phase", phase)
            putLong("count", count)
            putString("detail", detail)
        }

    /** A started recording: the rows of <mode>.csv become one protocol-1 session. */
    private fun record(requestId: String, mode: String) {
        status(requestId, "requested")
        val csv = signals["$mode.csv"]?.let { String(it) }
        if (mode !in setOf("ppg", "ecg") || csv == null) return status(requestId, "error", detail = "No $mode signal on this watch")
        val count = csv.lines().drop(1).count { it.isNotBlank() }.toLong()
        status(requestId, "recording", count)
        val startedAt = System.currentTimeMillis()
        val dir = File(Files.createTempDirectory("watch").toFile(), "sdk_${mode}_$startedAt").apply { mkdirs() }
        File(dir, "$mode.csv").writeText(csv)
        File(dir, "metadata.json").writeText(JSONObject().put("mode", mode).put("count", count).put("start_epoch_ms", startedAt).toString())
        val zip = SessionArchive.create(dir, mode)
        status(requestId, "queued", count)
        publishSession(dir.name, 1, mode, count, zip) { putString("request_id", requestId) }
    }

    /** A sync: all .jsonl signal files become one unified (protocol-2) session, once per content. */
    private fun packStreams() {
        val streams = signals.filterKeys { it.endsWith(".jsonl") }.toSortedMap()
        if (streams.isEmpty()) return
        val key = SessionArchive.sha256(File(Files.createTempDirectory("watch").toFile(), "key").apply {
            writeText(streams.entries.joinToString("\n") { it.key + "\n" + String(it.value) })
        })
        if (!packed.add(key)) return
        val names = streams.keys.map { it.removeSuffix(".jsonl") }
        val modes = mapOf("heart_rate" to "hr", "spo2" to "spo2", "ppg" to "ppg", "ppg100" to "ppg100", "ecg" to "ecg", "bia" to "bia", "sweat_loss" to "sweat")
        val mode = if (names.size > 1) "all" else modes[names.single()] ?: "native"
        val firstLine = String(streams.values.first()).lineSequence().firstOrNull { it.isNotBlank() }
        val startedAt = firstLine?.let { runCatching { JSONObject(it).getLong("timestamp_ms") }.getOrNull() } ?: System.currentTimeMillis()
        val dir = File(Files.createTempDirectory("watch").toFile(), "unified_${mode}_${startedAt}_${key.take(8)}").apply { mkdirs() }
        val counts = JSONObject()
        streams.forEach { (name, bytes) ->
            File(dir, name).writeBytes(bytes)
            counts.put(name.removeSuffix(".jsonl"), String(bytes).lines().count { it.isNotBlank() })
        }
        File(dir, "metadata.json").writeText(
            JSONObject().put("schema", 1).put("mode", mode).put("state", "stopped").put("counts", counts)
                .put("start_epoch_ms", startedAt).toString(),
        )
        val zip = UnifiedArchive.create(dir)
        publishSession(dir.name, 2, mode, names.sumOf { counts.getLong(it) }, zip) {}
    }

    private fun publishSession(id: String, protocol: Int, mode: String, count: Long, zip: File, extra: DataMap.() -> Unit) {
        val digest = SessionArchive.sha256(zip)
        assets[digest] = zip.readBytes()
        publish("$PREFIX/session/$id") {
            putInt("protocol", protocol)
            putString("session_id", id)
            putString("mode", mode)
            putLong("count", count)
            putString("sha256", digest)
            putAsset("archive", Asset.createFromRef(digest))
            extra()
        }
    }

    /** Stores the item as the data layer would and delivers it to the app's listener service. */
    private fun publish(path: String, fill: DataMap.() -> Unit) {
        val request = PutDataMapRequest.create(path).apply { dataMap.fill() }.asPutDataRequest()
        val item = StoredItem(
            Uri.Builder().scheme("wear").authority(NODE).path(path).build(),
            request.data,
            request.assets.mapValues { (key, asset) -> StoredAsset(key, checkNotNull(asset.digest)) },
        )
        published[path] = item
        outbox += item
        Handler(Looper.getMainLooper()).post(::deliver)
    }

    /**
     * Play services creates the service on the main thread and calls it on a worker thread, in the
     * order the items changed. Creating the service idles the main looper, which runs later
     * deliveries first: those wait in the outbox until the service exists.
     */
    private fun deliver() {
        if (creating) return
        val service = listener ?: try {
            creating = true
            runCatching { outbox.peek()?.let { createListener(it.uri) } }
                .onFailure { System.err.println("[watch stand-in] listener service: $it") }.getOrNull()
        } finally {
            creating = false
        }
        // When no listener service is found, pending deliveries are dropped, but the items stay in
        // published for items().
        if (service == null) return outbox.clear()
        val executor = delivery ?: Executors.newSingleThreadExecutor().also { delivery = it }
        while (true) {
            val item = outbox.poll() ?: break
            executor.execute { service.onDataChanged(WearBuffers.Events(listOf(ChangedEvent(item)))) }
        }
    }

    private fun createListener(uri: Uri): WearableListenerService? {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent("com.google.android.gms.wearable.DATA_CHANGED", uri).setPackage(app.packageName)
        val name = app.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo?.name ?: return null
        val type = app.classLoader.loadClass(name).asSubclass(WearableListenerService::class.java)
        return Robolectric.buildService(type).create().get().also { listener = it }
    }

    /** Answers RemoteActivityHelper's broadcast: the watch app opens biosphereraw:// links. */
    fun listenForRemoteIntents() {
        val app = RuntimeEnvironment.getApplication()
        if (remoteReceiver === app) return
        remoteReceiver = app
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val target = RemoteActivityHelper.getTargetIntent(intent)
                val opens = RemoteActivityHelper.getTargetNodeId(intent) == NODE && signals.isNotEmpty() &&
                    target?.action == Intent.ACTION_VIEW && target.data?.scheme == "biosphereraw"
                if (opens) opened += target.data
                @Suppress("DEPRECATION")
                val result = intent.getParcelableExtra<ResultReceiver>("com.google.android.wearable.intent.extra.RESULT_RECEIVER") ?: return
                answer(result, if (opens) RemoteActivityHelper.RESULT_OK else RemoteActivityHelper.RESULT_FAILED)
            }
        }, IntentFilter(RemoteActivityHelper.ACTION_REMOTE_INTENT), Context.RECEIVER_EXPORTED)
    }

    /** The unparcelled receiver's send is a no-op under Robolectric, so its binder is called. */
    private fun answer(result: ResultReceiver, code: Int) {
        val binder = ResultReceiver::class.java.getDeclaredField("mReceiver").apply { isAccessible = true }.get(result)
            ?: return result.send(code, null)
        binder.javaClass.getMethod("send", Int::class.java, Bundle::class.java).apply { isAccessible = true }.invoke(binder, code, null)
    }

    fun reset() {
        worker?.shutdownNow()
        delivery?.shutdownNow()
        worker = null
        delivery = null
        listener = null
        outbox.clear()
        remoteReceiver = null
        signals.clear()
        published.clear()
        assets.clear()
        packed.clear()
        messages.clear()
        opened.clear()
    }

    private class StoredAsset(private val key: String, private val id: String) : DataItemAsset {
        override fun getDataItemKey() = key
        override fun getId() = id
        override fun freeze() = this
        override fun isDataValid() = true
    }

    /**
     * freeze returns this same object and isDataValid is always true, unlike Play services, where
     * freeze gives an immutable copy; setData here changes the stored item that items() keeps
     * handing out.
     */
    private class StoredItem(private val uri: Uri, private var data: ByteArray?, private val assets: Map<String, DataItemAsset>) : DataItem {
        override fun getUri() = uri
        override fun getData() = data
        override fun setData(data: ByteArray?): DataItem = apply { this.data = data }
        override fun getAssets() = assets
        override fun freeze() = this
        override fun isDataValid() = true
    }

    private class ChangedEvent(private val item: DataItem) : DataEvent {
        override fun getType() = DataEvent.TYPE_CHANGED
        override fun getDataItem() = item
        /**
         * freeze returns this event rather than a frozen copy as Play services does, so the event
         * stays tied to the live stored item.
         */
        override fun freeze() = this
        override fun isDataValid() = true
    }
}
