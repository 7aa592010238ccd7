package ai.biosphere.stubs.hosts

import ai.biosphere.health.data.HealthConnectManager
import ai.biosphere.health.data.SamsungDashboardReader
import ai.biosphere.health.raw.RawWatchRepository
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.records.metadata.Device
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class H7ScratchTest {
    @Test fun samsung() {
        val now = Instant.now()
        val hr = (1..450).joinToString(",") { """{"type":"HEART_RATE","start":"${now.minusSeconds(it * 60L)}","HEART_RATE":${60 + it % 30}}""" }
        Hosts.samsungHealth("""{"granted":["HEART_RATE"],"grantOnRequest":["STEPS","BLOOD_OXYGEN"],"points":[$hr,
          {"type":"BLOOD_OXYGEN","start":"${now.minusSeconds(100)}","OXYGEN_SATURATION":0},
          {"type":"BLOOD_OXYGEN","start":"${now.minusSeconds(200)}","OXYGEN_SATURATION":96.6},
          {"type":"STEPS","start":"${now.minusSeconds(1)}","COUNT":120},
          {"type":"STEPS","start":"${now.minusSeconds(2)}","COUNT":30},
          {"type":"SLEEP","start":"${now.minusSeconds(9000)}","DURATION":"PT2H"}]}""")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val snap = runBlocking { SamsungDashboardReader.read(activity, true) }
        println("SNAP $snap")
        assertEquals(450, snap.heartRateHistory.size)
        assertEquals(97, snap.oxygen?.value)
        assertEquals(150L, snap.steps)
        assertEquals(null, snap.sleep)
        assertTrue(snap.missingPermissions)
    }

    @Test fun healthConnect() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertEquals(false, runBlocking { HealthConnectManager(app).hasRequiredPermissions() })
        val t = Instant.now().minusSeconds(120)
        val m = HealthConnectManager(app)
        Hosts.healthConnect(listOf(StepsRecord(t, ZoneOffset.UTC, t.plusSeconds(60), ZoneOffset.UTC, 777, Metadata.autoRecorded(Device(Device.TYPE_WATCH, "M", "W")))), m.requiredPermissions)
        val snap = runBlocking { m.readLatestSnapshot() }
        println("HC $snap")
        assertEquals(777, snap.steps)
    }

    @Test fun watch() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Hosts.watchSignal("ecg.csv", "timestamp_ms,ecg_mv,lead_off,sequence,ppg_green\n1700000000000,0.12,0,1,\n1700000000002,0.15,0,1,\n")
        Hosts.watchSignal("heart_rate.jsonl", """{"timestamp_ms":1700000000000,"values":{"HEART_RATE":72,"HEART_RATE_STATUS":1}}""" + "\n")
        val repo = RawWatchRepository.get(app)
        repo.start("ecg")
        waitFor { repo.state.value.recordings.isNotEmpty() && !repo.state.value.busy }
        println("STATE ${repo.state.value}")
        repo.sync()
        waitFor { repo.state.value.recordings.size == 2 && !repo.state.value.syncing }
        println("STATE ${repo.state.value}")
        println("OPENED ${Hosts.watchOpened()} MSG ${Hosts.watchMessages()}")
        assertEquals(1, Hosts.watchOpened().size)
    }

    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timeout" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }

    @Test fun speechTtsBrowser() {
        var status = -9
        val tts = TextToSpeech(ApplicationProvider.getApplicationContext()) { status = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TextToSpeech.SUCCESS, status)
        tts.speak("Hello there", TextToSpeech.QUEUE_FLUSH, null, "x")
        assertEquals(listOf("Hello there"), Hosts.spoken())

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var heard: String? = null
        val launcher = activity.activityResultRegistry.register("k", ActivityResultContracts.StartActivityForResult()) {
            heard = it.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        }
        launcher.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
        Hosts.say("I have a headache")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("I have a headache", heard)

        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/start") { it.responseHeaders.add("Set-Cookie", "s=1; Path=/"); it.responseHeaders.add("Location", "/next"); it.sendResponseHeaders(302, -1); it.close() }
        server.createContext("/next") { val c = it.requestHeaders.getFirst("Cookie"); it.responseHeaders.add("Location", "biosphere://oauth?code=" + (if (c == "s=1") "ok" else "nocookie")); it.sendResponseHeaders(302, -1); it.close() }
        server.start()
        try {
            val main = Robolectric.buildActivity(ai.biosphere.health.MainActivity::class.java).setup().get()
            main.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:${server.address.port}/start")))
            assertEquals("biosphere://oauth?code=ok", Hosts.openBrowser().toString())
        } finally { server.stop(0) }
    }
}
