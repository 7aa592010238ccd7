/*
 * The device start (a stand-in for the phone, not a test): a Robolectric-hosted phone that runs the app for a
 * person. It starts the stand-in server (stubs/server), points the app's URL settings at it, launches an
 * activity and takes typed commands, one per line, from standard input or from a script file. The phone's
 * hosts (Health Connect, Play services and the watch, speech, text-to-speech, browser) are the stand-ins of
 * stubs/hosts. Started by stubs/device/run (see README); the suite doesn't run it (its name is not *Test).
 */
package ai.biosphere.stubs.device

import ai.biosphere.health.MainActivity
import ai.biosphere.health.PermissionsRationaleActivity
import ai.biosphere.health.raw.RawCaptureActivity
import ai.biosphere.stubs.hosts.Hosts
import ai.biosphere.stubs.server.StandInServer
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Pressure
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.time.Instant
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen (Robolectric's default is 320x470 dp)
class Device {
    @get:Rule val rule = createEmptyComposeRule()
    private var scenario: ActivityScenario<Activity>? = null
    @Volatile private var offline = false
    private var said = 0 // texts given to text-to-speech so far
    private val shown = mutableSetOf<Notification>() // system notifications printed so far
    private var started: Intent? = null // the app's last started intent other than a browser's (answered by `pick`)
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test fun session() {
        println("stand-in server listening at ${StandInServer.start()}")
        // While offline, every connection the phone opens goes to a closed local port and is refused.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> = listOf(if (offline) Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)) else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        // As on Android 13+ for this target: the app's notifications are off until POST_NOTIFICATIONS is allowed.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        launch(System.getProperty("device.activity", "main"), System.getProperty("device.data"))
        val script = System.getProperty("device.script")
        val input = if (script.isNullOrBlank()) System.`in`.bufferedReader() else File(script).bufferedReader()
        input.useLines { lines ->
            for (raw in lines) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                println("== $line")
                if (line == "quit") break
                try { run(line) } catch (e: Throwable) { println("!! ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.take(3)?.joinToString(" / ")}") }
            }
        }
        scenario?.close()
    }

    private fun launch(which: String, data: String?) {
        scenario?.close()
        val target = when (which) {
            "raw" -> RawCaptureActivity::class.java
            "rationale" -> PermissionsRationaleActivity::class.java
            else -> MainActivity::class.java
        }
        val intent = Intent(app, target)
        if (!data.isNullOrBlank()) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(data)
        scenario = ActivityScenario.launch<Activity>(intent)
        settle(); print(screen())
    }

    private fun node(target: String): SemanticsNodeInteraction {
        // "text #n": the n-th tappable match, where one text shows several times.
        val nth = Regex("(.*?) ?#(\\d+)$").matchEntire(target)
        val text = nth?.groupValues?.get(1) ?: target
        if (nth != null && text.isEmpty()) { // "#n": the n-th (tap) item of the screen, for a control with no words
            val id = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { flat(it) }
                .filter { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config }[nth.groupValues[2].toInt() - 1].id
            return rule.onNode(SemanticsMatcher("tap item ${nth.groupValues[2]}") { it.id == id })
        }
        if (rule.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
            // Not composed yet: a lazy list brings it in when scrolled to.
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex)).fetchSemanticsNodes().forEach { list ->
                runCatching { rule.onNode(SemanticsMatcher("list ${list.id}") { it.id == list.id }).performScrollToNode(hasText(text) or hasContentDescription(text)) }
            }
        }
        val byText = rule.onAllNodes(hasText(text), useUnmergedTree = true)
        val found = if (byText.fetchSemanticsNodes().isNotEmpty()) byText else rule.onAllNodes(hasContentDescription(text), useUnmergedTree = true)
        val nodes = found.fetchSemanticsNodes()
        // The clickable ancestor takes the tap; the first match on the screen wins.
        val tappable = nodes.indices.filter { clickable(nodes[it]) }
        if (nth != null) require(nth.groupValues[2].toInt() in 1..tappable.size) { "\"$text\" has ${tappable.size} tappable matches" }
        return found[tappable.getOrNull((nth?.groupValues?.get(2)?.toInt() ?: 1) - 1) ?: 0]
    }

    /** performScrollTo scrolls only the closest scroll parent: bring each enclosing scroll container into view first. */
    private fun scrollTo(target: SemanticsNodeInteraction) {
        val containers = generateSequence(target.fetchSemanticsNode().parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }.toList()
        containers.dropLast(1).reversed().forEach { c -> runCatching { rule.onNode(SemanticsMatcher("id ${c.id}") { it.id == c.id }, useUnmergedTree = true).performScrollTo() } }
        runCatching { target.performScrollTo() }
    }

    /** A field whose label is a text of its own: the first field after the text. */
    private fun fieldAfter(label: String): SemanticsNodeInteraction {
        val order = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { flat(it) }
        val at = order.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
        require(at >= 0) { "no field labelled $label" }
        val id = order.drop(at + 1).first { SemanticsActions.SetText in it.config }.id
        return rule.onNode(SemanticsMatcher("field after $label") { it.id == id }, useUnmergedTree = true)
    }

    private fun flat(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { flat(it) }

    private fun clickable(n: SemanticsNode): Boolean = generateSequence(n) { it.parent }.any { SemanticsActions.OnClick in it.config }

    private fun run(line: String) {
        val cmd = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        when (cmd) {
            "launch" -> { launch(arg.substringBefore(' '), arg.substringAfter(' ', "").ifBlank { null }); return }
            "tap" -> node(arg).also { scrollTo(it) }.performClick()
            "type" -> {
                val (label, text) = if (arg.startsWith("\"")) arg.drop(1).substringBefore('"') to arg.drop(1).substringAfter('"').trim()
                else arg.substringBefore(' ') to arg.substringAfter(' ')
                val field = rule.onAllNodes(hasSetTextAction() and hasText(label)).takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.get(0) ?: fieldAfter(label)
                scrollTo(field)
                field.performTextClearance(); field.performTextInput(text)
            }
            "back" -> scenario!!.onActivity { (it as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            "wait" -> rule.mainClock.advanceTimeBy(arg.toLong())
            "screen" -> {}
            "shot" -> {
                File(arg).outputStream().use { rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved $arg"); return
            }
            // Host data: a file into the app's storage, Samsung Health data points, Health Connect records,
            // watch signal files, the answer to speech input and to permission dialogs.
            "file" -> File(arg.substringBefore(' ')).copyTo(File(app.filesDir, arg.substringAfter(' ', File(arg).name)), true)
            "samsung" -> Hosts.samsungHealth(File(arg).readText())
            "healthconnect" -> Hosts.healthConnect(records(JSONArray(File(arg).readText())))
            "watch" -> File(arg).let { if (it.isDirectory) Hosts.watchSignals(it) else Hosts.watchSignal(it.name, it.readText()) }
            "say" -> Hosts.say(*arg.split(' ').filter { it.isNotEmpty() }.toTypedArray().let { if (it.isEmpty()) it else arrayOf(arg) })
            "allow" -> { Hosts.userAllows(arg.split(' ').filter { it.isNotEmpty() }.toSet()); println("granted ${Hosts.answerPermissions()}") }
            "deny" -> { Hosts.userAllows(emptySet()); Hosts.answerPermissions() }
            // The clock reaches each alarm the app has scheduled: each goes off once.
            "alarms" -> shadowOf(app.getSystemService(AlarmManager::class.java)).let { alarms -> alarms.scheduledAlarms.toList().forEach { alarms.fireAlarm(it) } }
            // The phone loses its network and gets it back.
            "offline" -> offline = true
            "online" -> offline = false
            // The document the user picks (or saves to) in the app's last started document request.
            "pick" -> scenario!!.onActivity { shadowOf(it).receiveResult(started!!, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile))) }
            else -> { println("? unknown command: $line"); return }
        }
        settle(); print(screen())
    }

    /** Waits until the app's background work has landed on the screen (network calls run on real threads). */
    private fun settle() {
        var last = ""
        var stable = 0
        val until = System.currentTimeMillis() + 15_000
        while (stable < 3 && System.currentTimeMillis() < until) {
            Thread.sleep(120)
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            followIntents()
            val now = screen()
            if (now == last) stable++ else { stable = 0; last = now }
        }
    }

    /** What the app started: a browser VIEW is followed as the browser would; the rest is shown. */
    private fun followIntents() {
        Hosts.spoken().drop(said).forEach { println("[spoken] $it"); said++ }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { shown.add(it) }.forEach {
            println("[notification] ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        while (true) {
            val started = shadowOf(app).peekNextStartedActivity() ?: return
            val scheme = started.data?.scheme
            if (started.action == Intent.ACTION_VIEW && (scheme == "http" || scheme == "https")) {
                println("[browser] ${started.data}")
                println("[browser] -> ${Hosts.openBrowser()}")
            } else {
                this.started = started
                println("[intent] ${started.action} ${started.data ?: ""} ${started.type ?: ""} ${started.extras?.keySet()?.joinToString() ?: ""}".trimEnd())
                // A chooser's shared intent: what it shares.
                started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let {
                    println("[share] ${it.action} ${it.type ?: ""} text=${it.getStringExtra(Intent.EXTRA_TEXT)} stream=${it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)}")
                }
            }
            if (shadowOf(app).peekNextStartedActivity() === started) shadowOf(app).nextStartedActivity
        }
    }

    private fun screen(): String = buildString {
        val roots = rule.onAllNodes(isRoot()).fetchSemanticsNodes()
        roots.forEach { walk(it, 0, this) }
        // A web view shows no semantics here: its page address and the cookies it holds for it.
        runCatching { scenario?.onActivity { a -> if (a.isFinishing) append("[activity finished]\n"); webViews(a.window.decorView).forEach { w ->
            val url = shadowOf(w).lastLoadedUrl ?: return@forEach
            // Robolectric's cookie store withholds Secure cookies from http URLs; a browser sends them to 127.0.0.1.
            val cookies = CookieManager.getInstance().getCookie(url.replaceFirst("http:", "https:")).orEmpty()
            append("[web] $url (cookies: ${cookies.split(';').joinToString { it.substringBefore('=').trim() }}) ${pages.getOrPut(url) { title(url, cookies) }}\n")
        } } }
    }

    private val pages = mutableMapOf<String, String>()

    /** The page the web view would show: fetched once with its cookies; its title, or where it redirects. */
    private fun title(url: String, cookies: String): String = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        c.setRequestProperty("Cookie", cookies)
        val code = c.responseCode
        if (code in 300..399) "-> ${c.getHeaderField("Location")}"
        else "page \"" + Regex("<title>(.*?)</title>").find(c.inputStream.bufferedReader().readText())?.groupValues?.get(1).orEmpty() + "\" (HTTP $code)"
    }.getOrElse { "page not loaded: ${it.message}" }

    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun walk(n: SemanticsNode, depth: Int, out: StringBuilder) {
        val c = n.config
        val parts = mutableListOf<String>()
        c.getOrNull(SemanticsProperties.Role)?.let { parts += it.toString() }
        c.getOrNull(SemanticsProperties.EditableText)?.let { parts += "field=\"$it\"" }
        c.getOrNull(SemanticsProperties.Text)?.forEach { parts += "\"$it\"" }
        c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { parts += "[$it]" }
        c.getOrNull(SemanticsProperties.ToggleableState)?.let { parts += "($it)" }
        if (c.getOrNull(SemanticsProperties.Selected) == true) parts += "(selected)"
        if (SemanticsProperties.Disabled in c) parts += "(off)"
        if (SemanticsActions.OnClick in c && SemanticsProperties.Disabled !in c) parts += "(tap)"
        if (parts.isNotEmpty()) out.append("  ".repeat(minOf(depth, 8))).append(parts.joinToString(" ")).append('\n')
        n.children.forEach { walk(it, depth + if (parts.isEmpty()) 0 else 1, out) }
    }

    /** Health Connect records from a JSON array: {"type":"HeartRate|OxygenSaturation|BloodPressure|Steps|RespiratoryRate|Sleep", "time"|"start"/"end", value fields}. */
    private fun records(items: JSONArray): List<Record> = (0 until items.length()).map { i ->
        val o = items.getJSONObject(i)
        val start = Instant.parse(o.optString("start", o.optString("time")))
        val end = if (o.has("end")) Instant.parse(o.getString("end")) else start.plusSeconds(60)
        val meta = Metadata.manualEntry()
        when (o.getString("type")) {
            "HeartRate" -> HeartRateRecord(startTime = start, startZoneOffset = ZoneOffset.UTC, endTime = end, endZoneOffset = ZoneOffset.UTC, samples = listOf(HeartRateRecord.Sample(start, o.getLong("bpm"))), metadata = meta)
            "OxygenSaturation" -> OxygenSaturationRecord(time = start, zoneOffset = ZoneOffset.UTC, percentage = Percentage(o.getDouble("percent")), metadata = meta)
            "BloodPressure" -> BloodPressureRecord(time = start, zoneOffset = ZoneOffset.UTC, metadata = meta, systolic = Pressure.millimetersOfMercury(o.getDouble("systolic")), diastolic = Pressure.millimetersOfMercury(o.getDouble("diastolic")))
            "Steps" -> StepsRecord(startTime = start, startZoneOffset = ZoneOffset.UTC, endTime = end, endZoneOffset = ZoneOffset.UTC, count = o.getLong("count"), metadata = meta)
            "RespiratoryRate" -> RespiratoryRateRecord(time = start, zoneOffset = ZoneOffset.UTC, rate = o.getDouble("rate"), metadata = meta)
            "Sleep" -> SleepSessionRecord(startTime = start, startZoneOffset = ZoneOffset.UTC, endTime = end, endZoneOffset = ZoneOffset.UTC, metadata = meta)
            else -> error("unknown record type ${o.getString("type")}")
        }
    }
}
