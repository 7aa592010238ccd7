// Stand-in for the phone's hosts under Robolectric (Samsung Health's data, Health Connect, Play
// services and the paired watch, speech input, text-to-speech, the browser): the calls a test or the
// device start uses to supply what the phone holds and to answer what the app asks of it.
package ai.biosphere.stubs.hosts

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.samsung.android.sdk.health.data.HealthDataService
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

object Hosts {
    internal var healthConnect: FakeHealthConnectClient? = null
    private var healthPermissions: FakePermissionController? = null
    private var allowed: Set<String> = emptySet()
    private var answeredPermissions: ShadowActivity.PermissionsRequest? = null
    internal val spoken = CopyOnWriteArrayList<String>()

    private var owner: Application? = null

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** Each run (test) has its own application: the state of an earlier one is forgotten. */
    @Synchronized
    internal fun fresh() {
        if (owner !== app) reset()
        owner = app
    }

    /** Writes Samsung Health's data file (format atop HealthDataService.kt); null removes it (not installed). */
    @JvmStatic
    fun samsungHealth(json: String?) {
        fresh()
        val file = File(app.filesDir, HealthDataService.DATA_FILE)
        if (json == null) file.delete() else file.writeText(json)
    }

    /** Health Connect becomes available, holding [records]; [granted] are the permissions already given. */
    @JvmStatic
    @JvmOverloads
    fun healthConnect(records: List<Record>, granted: Set<String> = emptySet()) {
        fresh()
        val permissions = FakePermissionController(grantAll = false).apply { grantPermissions(granted) }
        val client = FakeHealthConnectClient(permissionController = permissions)
        runBlocking { client.insertRecords(records) }
        client.overrides.aggregate = MutableStub { request: AggregateRequest -> stepsTotal(client, request) }
        healthConnect = client
        healthPermissions = permissions
    }

    /** The step total of the supplied StepsRecords in the request's range, as Health Connect sums it. */
    private fun stepsTotal(client: FakeHealthConnectClient, request: AggregateRequest) = runBlocking {
        fun hidden(name: String) = AggregateRequest::class.java.getMethod("get$name\$connect_client_release").invoke(request)
        val range = hidden("TimeRangeFilter") as TimeRangeFilter
        if (StepsRecord.COUNT_TOTAL !in hidden("Metrics") as Set<*>) return@runBlocking AggregationResult()
        var total = 0L
        val origins = mutableSetOf<DataOrigin>()
        var token: String? = null
        do {
            val page = client.readRecords(ReadRecordsRequest(StepsRecord::class, range, pageToken = token))
            page.records.forEach { total += it.count; origins += it.metadata.dataOrigin }
            token = page.pageToken
        } while (token != null)
        if (origins.isEmpty()) AggregationResult() else AggregationResult(origins, mapOf(StepsRecord.COUNT_TOTAL to total))
    }

    /** What the user allows in the permission dialogs (Health Connect's and runtime ones). */
    @JvmStatic
    fun userAllows(permissions: Set<String>) {
        fresh()
        allowed = permissions
    }

    /** Answers the resumed activity's last permission request; returns the permissions granted. */
    @JvmStatic
    fun answerPermissions(): Set<String> {
        fresh()
        val activity = resumed().lastOrNull { shadowOf(it).lastRequestedPermission.let { r -> r != null && r !== answeredPermissions } }
            ?: throw IllegalStateException("No permission request is pending")
        val request = shadowOf(activity).lastRequestedPermission
        answeredPermissions = request
        val asked = request.requestedPermissions
        val granted = asked.filter { it in allowed }.toSet()
        healthPermissions?.grantPermissions(granted.filter { it.startsWith("android.permission.health.") }.toSet())
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        if (Manifest.permission.POST_NOTIFICATIONS in granted) shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        // Through the activity's own result path, which also ends its one request at a time.
        val results = IntArray(asked.size) { if (asked[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(activity.packageManager.buildRequestPermissionsIntent(asked), Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        return granted
    }

    /** Puts a signal file on the watch; the first one pairs the watch (see Watch). */
    @JvmStatic
    fun watchSignal(name: String, text: String) {
        fresh()
        Watch.supply(name, text.toByteArray())
    }

    @JvmStatic
    fun watchSignals(dir: File) {
        fresh()
        dir.listFiles().orEmpty().filter { it.isFile }.forEach { Watch.supply(it.name, it.readBytes()) }
    }

    /** "path payload" of each message the phone sent to the watch. */
    @JvmStatic
    fun watchMessages(): List<String> {
        fresh()
        return Watch.messages.toList()
    }

    /** What the phone opened on the watch. */
    @JvmStatic
    fun watchOpened(): List<Uri> {
        fresh()
        return Watch.opened.toList()
    }

    /** Answers the pending speech input with [words] (best first); no words = the user cancelled. */
    @JvmStatic
    fun say(vararg words: String) {
        fresh()
        val shadow = shadowOf(resumed().lastOrNull() ?: throw IllegalStateException("No activity is running"))
        val request = generateSequence { shadow.nextStartedActivityForResult }
            .firstOrNull { it.intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }
            ?: throw IllegalStateException("No speech input is pending")
        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*words))
        shadow.receiveResult(request.intent, if (words.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }

    /** Every text given to TextToSpeech.speak, in order. */
    @JvmStatic
    fun spoken(): List<String> {
        fresh()
        return spoken.toList()
    }

    /**
     * The browser: opens the app's last http(s) VIEW intent from the stand-in server, follows its
     * redirects and hands the first one back to the app (onNewIntent of the activity that takes it).
     */
    @JvmStatic
    fun openBrowser(): Uri {
        fresh()
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        val view = started.lastOrNull { it.action == Intent.ACTION_VIEW && it.data?.scheme in setOf("http", "https") }
            ?: throw IllegalStateException("The app opened no web page")
        var url = URI(view.dataString)
        val cookies = LinkedHashMap<String, String>()
        repeat(20) {
            check(url.host == "127.0.0.1" || url.host == "localhost") { "The browser stand-in reaches only this machine: $url" }
            val connection = url.toURL().openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            if (cookies.isNotEmpty()) connection.setRequestProperty("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
            val status = connection.responseCode
            connection.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten().forEach {
                val pair = it.substringBefore(';').split('=', limit = 2)
                if (pair.size == 2) cookies[pair[0].trim()] = pair[1].trim()
            }
            val location = connection.getHeaderField("Location")
            (if (status >= 400) connection.errorStream else connection.inputStream)?.close()
            check(status in 300..399 && location != null) { "$url answered HTTP $status without a redirect" }
            val next = url.resolve(location)
            if (next.scheme != "http" && next.scheme != "https") return Uri.parse(next.toString()).also(::handBack)
            url = next
        }
        throw IllegalStateException("Too many redirects")
    }

    private fun handBack(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
            ?: throw IllegalStateException("No activity takes $uri")
        val activity = resumed().lastOrNull { it.javaClass.name == target } ?: throw IllegalStateException("$target is not running")
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent.setClassName(app, target))
    }

    private fun resumed(): Collection<Activity> = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)

    /** Forgets everything supplied (done by itself when a new run's application appears). */
    @JvmStatic
    fun reset() {
        healthConnect = null
        healthPermissions = null
        allowed = emptySet()
        answeredPermissions = null
        spoken.clear()
        Watch.reset()
    }
}
