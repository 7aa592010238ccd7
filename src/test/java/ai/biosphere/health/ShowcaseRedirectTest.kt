package ai.biosphere.health

import ai.biosphere.stubs.hosts.Hosts
import ai.biosphere.stubs.server.StandInServer
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity's checks on the Google redirect before the showcase exchanges it. */
@RunWith(RobolectricTestRunner::class)
class ShowcaseRedirectTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val pending get() = rule.activity.getSharedPreferences("pending_google_login", Context.MODE_PRIVATE)
    private val code = "0123456789abcdef".repeat(4)

    @Before
    fun server() {
        StandInServer.start()
    }

    private fun started(at: Long) = pending.edit().putString("verifier", "ab".repeat(32)).putLong("started", at).commit()
    private fun redirect(code: String) = rule.runOnUiThread {
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse("biosphere://oauth?code=$code")))
    }
    private fun exists(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { exists(text) }

    /** A rejected redirect keeps the pending sign-in and opens nothing. */
    private fun assertRejected() {
        rule.waitForIdle()
        assertEquals("ab".repeat(32), pending.getString("verifier", null))
        assertFalse(exists("Continue with Google"))
    }

    @Test
    fun redirectIsTakenOnlyWithinTenMinutesOfTheStart() {
        started(System.currentTimeMillis() - 600_500)
        redirect(code)
        assertRejected()
        started(System.currentTimeMillis() + 60_000)
        redirect(code)
        assertRejected()
        started(System.currentTimeMillis() - 590_000)
        redirect(code)
        // Taken: the verifier is spent and the account area exchanges the (unknown) code.
        waitFor("Unknown, used or expired sign-in code.")
        assertFalse(pending.contains("verifier"))
    }

    @Test
    fun codeMustBe64LowercaseHexCharacters() {
        started(System.currentTimeMillis())
        redirect(code.uppercase())
        assertRejected()
        redirect(code.drop(1))
        assertRejected()
        redirect(code.replaceFirst("0", "g"))
        assertRejected()
    }

    @Test
    fun verifierIsUsedOnce() {
        rule.onNode(hasText("Account")).performClick()
        rule.onNode(hasText("Continue with Google")).performClick()
        val back = Hosts.openBrowser()
        waitFor("Signed in as google.user@biosphere.test")
        assertFalse(pending.contains("verifier"))
        // The same redirect again finds no verifier, so no second exchange runs (it would fail).
        redirect(back.getQueryParameter("code")!!)
        Thread.sleep(500)
        rule.waitForIdle()
        assertFalse(exists("Unknown, used or expired sign-in code."))
        assertEquals(true, exists("Signed in as google.user@biosphere.test"))
    }
}
