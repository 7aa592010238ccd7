package ai.biosphere.health

import ai.biosphere.health.ui.theme.BiosphereHealthTheme
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.security.SecureRandom

class MainActivity : ComponentActivity() {
    private val pendingGoogle: SharedPreferences by lazy {
        getSharedPreferences("pending_google_login", MODE_PRIVATE)
    }

    /**
     * Compose state, so each assignment recomposes BioSphereShowcase; the UI sets it back to null
     * through its callback.
     */
    private var handoff by mutableStateOf<Pair<String, String>?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        acceptGoogleResult(intent)
        setContent {
            BiosphereHealthTheme {
                BioSphereShowcase(handoff, { handoff = null }, ::startGoogle)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        acceptGoogleResult(intent)
    }

    private fun startGoogle() {
        // The verifier stays on the device; only its SHA-256 challenge is sent to the browser.
        val verifier = SecureRandom().run {
            ByteArray(32).also { nextBytes(it) }.toHex()
        }
        // commit writes synchronously, and check throws if it fails, so the browser never opens
        // without a stored verifier to match the reply.
        check(
            pendingGoogle.edit()
                .putString("verifier", verifier)
                .putLong("started", System.currentTimeMillis())
                .commit()
        )
        val challenge = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray())
            .toHex()
        val url = Uri.parse(GOOGLE_START_URL).buildUpon()
            .appendQueryParameter(MOBILE_CHALLENGE, challenge)
            .build()
        startActivity(
            Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE),
        )
    }

    private fun acceptGoogleResult(intent: Intent) {
        val uri = intent.data ?: return
        if (uri.scheme != "biosphere" || uri.host != "oauth") return
        val code = uri.getQueryParameter("code") ?: return
        val verifier = pendingGoogle.getString("verifier", null) ?: return
        // A result is only accepted within ten minutes of starting the sign-in.
        val age = System.currentTimeMillis() - pendingGoogle.getLong("started", 0)
        // A missing start time defaults to 0 and yields a huge age, and a clock set back yields a
        // negative one; both are rejected.
        if (age !in 0L..600_000L || code.matches(Regex("[a-f0-9]{64}")).not()) return
        // Clearing the verifier makes a repeated redirect fail at the lookup above.
        pendingGoogle.edit().clear().apply()
        handoff = code to verifier
    }

    private companion object {
        /**
         * A getter, so the URL is rebuilt from authPortalOrigin on every read.
         */
        val GOOGLE_START_URL get() = "$authPortalOrigin/api/auth/google/start"
        const val MOBILE_CHALLENGE = "mobile_challenge"
    }
}
