/*
 * Drives the patient account lifecycle of HealthAppViewModel against StandInServer under
 * Robolectric, from first sign-in and account creation through session checks, expiry and password
 * reset to log-out. Each test seeds accounts with patientServer before it builds a fresh view
 * model. patientSignIn, patientSettled and patientAwait from PatientSupport then pump the main
 * looper until the view model's background work has landed, so each assertion sees settled state.
 * One test uses PlatformPatientClient directly with a PlatformSessionStore to check the cookies
 * and CSRF token it keeps.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.data.NotificationStore
import ai.biosphere.health.data.PlatformSessionStore
import ai.biosphere.health.data.ProfileStore
import ai.biosphere.health.model.PlatformAuthState
import ai.biosphere.health.network.PlatformApiException
import ai.biosphere.health.network.PlatformPatientClient
import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.ui.screens.PatientLoginScreen
import ai.biosphere.health.ui.screens.TriageChatScreen
import ai.biosphere.stubs.server.StandInServer
import android.app.AlarmManager
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PatientAccountTest {
    /**
     * Hosts the screens given to setContent; tests that call no screen leave it unused.
     */
    @get:Rule val rule = createComposeRule()

    @Test fun signInScreenShowsWrongPasswordThenSignsIn() {
        // The seeded account gets the default password secret123, so wrong-pass is rejected and
        // secret123 is accepted.
        patientServer("ann@x.test")
        val vm = HealthAppViewModel(patientApp)
        rule.setContent { PatientLoginScreen(vm, LanguageController(patientApp)) }
        rule.onNodeWithText("Email or username").performTextInput("ann@x.test")
        rule.onNodeWithText("Password").performTextInput("wrong-pass")
        rule.onNodeWithText("Secure sign in").performScrollTo().performClick()
        // The click starts the login off the main thread; without this wait the message below
        // would still be unset.
        vm.patientSettled()
        assertEquals("Invalid credentials", vm.platformAuthMessage)
        rule.onNodeWithText("Invalid credentials").assertExists()
        // The field is cleared first because performTextInput appends, which would leave
        // wrong-passsecret123.
        rule.onNodeWithText("Password").performTextClearance()
        rule.onNodeWithText("Password").performTextInput("secret123")
        rule.onNodeWithText("Secure sign in").performScrollTo().performClick()
        // The test expects generalInfo to carry the signed-in email once authenticated.
        patientAwait { vm.platformAuthenticated }
        assertEquals("ann@x.test", vm.generalInfo.email)
    }

    @Test fun createAccountSignsInToTheNewAccount() {
        // No account is seeded, so the sign-in with create = true must make one.
        patientServer()
        val vm = HealthAppViewModel(patientApp)
        vm.patientSignIn("new@x.test", create = true)
        assertTrue(vm.platformAuthenticated)
        assertEquals("new@x.test", vm.platformIdentity?.email)
        // Kept to check that a later plain sign-in reaches the same account rather than a second
        // new one.
        val patientId = vm.patientId
        vm.patientLogOut()
        vm.patientSignIn("new@x.test")
        assertEquals(patientId, vm.patientId)
    }

    @Test fun passwordResetRequestAndConfirm() {
        patientServer("ann@x.test")
        val vm = HealthAppViewModel(patientApp)
        vm.requestPasswordReset("ann@x.test")
        patientAwait { !vm.accountRequestInProgress }
        // Only the start of the message is checked, so text after it may change.
        assertTrue(vm.accountRequestMessage!!.startsWith("If an account exists for this email, check your inbox"))
        // The token StandInServer issued for this email's reset request.
        val token = StandInServer.lastResetToken("ann@x.test")
        vm.confirmPasswordReset(token, "fresh-pass-9")
        patientAwait { !vm.accountRequestInProgress }
        assertEquals("Password updated. Return to sign in with your new password.", vm.accountRequestMessage)
        // The test expects a second use of the same token to fail.
        vm.confirmPasswordReset(token, "other-pass-9")
        patientAwait { !vm.accountRequestInProgress }
        assertTrue(vm.accountRequestFailed)
        // Signing in with the new password shows the first confirm took effect.
        vm.patientSignIn("ann@x.test", "fresh-pass-9")
        assertTrue(vm.platformAuthenticated)
    }

    @Test fun sessionCheckRetryOnTheLoginScreen() {
        patientServer("ann@x.test")
        // A first view model signs in so PlatformSessionStore holds a session; the later view
        // model then starts with a session check instead of at sign-in.
        HealthAppViewModel(patientApp).patientSignIn("ann@x.test")
        // A gate in front of the stand-in: 503 while down, then it passes GET requests on.
        val api = System.getProperty("biosphere.patientApi")
        val down = AtomicBoolean(true)
        // Port 0 lets the OS pick a free port, read back through gate.address.port.
        val gate = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        gate.createContext("/") { call ->
            if (down.get()) call.sendResponseHeaders(503, -1) else {
                val upstream = URL(api + call.requestURI).openConnection() as HttpURLConnection
                // Only Cookie headers are copied, so upstream sees the session; other headers and
                // any request body are not passed on.
                call.requestHeaders["Cookie"]?.forEach { upstream.addRequestProperty("Cookie", it) }
                val status = upstream.responseCode
                // errorStream is non-null for error statuses, so error bodies are relayed as well
                // as normal ones.
                val body = (upstream.errorStream ?: upstream.inputStream).readBytes()
                // An empty body must be sent as -1, because 0 makes HttpServer use chunked
                // encoding.
                call.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                call.responseBody.write(body)
            }
            // Closing the exchange completes the response; the client would otherwise keep
            // waiting.
            call.close()
        }
        gate.start()
        // Set before the next view model is built, so its session check goes through the gate.
        System.setProperty("biosphere.patientApi", "http://127.0.0.1:${gate.address.port}")
        try {
            val vm = HealthAppViewModel(patientApp)
            vm.patientSettled()
            // While the gate answers 503, the check is expected to end in ERROR rather than
            // UNAUTHENTICATED, and the login screen then offers the retry button tapped below.
            assertEquals(PlatformAuthState.ERROR, vm.platformAuthState)
            rule.setContent { PatientLoginScreen(vm, LanguageController(patientApp)) }
            // Opened before the tap, so the retried check reaches the server.
            down.set(false)
            rule.onNodeWithText("Retry secure session check").performScrollTo().performClick()
            vm.patientSettled()
            assertTrue(vm.platformAuthenticated)
        } finally {
            // Restored even if an assertion fails, so later tests see the original base URL.
            System.setProperty("biosphere.patientApi", api)
            gate.stop(0)
        }
    }

    @Test fun expiredSessionReturnsToSignIn() {
        patientServer("ann@x.test")
        val vm = HealthAppViewModel(patientApp)
        vm.patientSignIn("ann@x.test")
        // The test relies on this reset ending the server-side session while the app still holds
        // its cookies, so the next call is refused.
        StandInServer.reset()
        vm.refreshClinicData()
        vm.patientSettled()
        assertEquals(PlatformAuthState.UNAUTHENTICATED, vm.platformAuthState)
        assertEquals("Your BioSphere session has expired. Please sign in again.", vm.clinicMessage)
        // The stored session must be wiped too, not just the in-memory state.
        assertFalse(PlatformSessionStore(patientApp).hasSession)
    }

    @Test fun logOutClearsSessionStoresAndNotifications() {
        // One day ahead, in whole seconds, so the instant written into the seed JSON has no
        // fractional part.
        val at = java.time.Instant.now().plusSeconds(86_400).truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
        patientServer("""{"email":"ann@x.test","password":"secret123","profile":{"full_name":"Ann Lee","age":40},
            "appointments":[{"id":"a1","title":"Review","startsAt":"$at","status":"scheduled"}]}""")
        val vm = HealthAppViewModel(patientApp)
        vm.patientSignIn("ann@x.test")
        val patientId = vm.patientId!!
        val alarms = shadowOf(patientApp.getSystemService(AlarmManager::class.java))
        // The single upcoming appointment is expected to give exactly one alarm and one
        // notification whose id is clinic-upcoming- plus the appointment id.
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(listOf("clinic-upcoming-a1"), vm.appNotifications.map { it.id })
        vm.patientLogOut()
        assertEquals(PlatformAuthState.UNAUTHENTICATED, vm.platformAuthState)
        assertFalse(PlatformSessionStore(patientApp).hasSession)
        // A null result shows that this patient's cached profile was removed.
        assertNull(ProfileStore(patientApp).loadCachedProfile(patientId))
        assertTrue(NotificationStore(patientApp).load().isEmpty() && vm.appNotifications.isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun requestsCarrySessionCookiesAndTheCsrfHeader() {
        patientServer("ann@x.test")
        val store = PlatformSessionStore(patientApp)
        // The client shares the store with the assertions, so they see exactly what it wrote.
        val client = PlatformPatientClient(System.getProperty("biosphere.patientApi"), store)
        client.login("ann@x.test", "secret123")
        // After login, the store must hold the auth cookie and a CSRF token.
        assertTrue(store.cookieHeader!!.contains("biosphere_auth=") && store.csrfToken != null)
        // This first call, made with the issued token, must succeed.
        client.createAiSession()
        // Replaces the stored biosphere_csrf cookie; the next request is expected to be refused
        // with 403.
        store.updateFromSetCookieHeaders(listOf("biosphere_csrf=forged; Path=/"))
        // If nothing is thrown, or another type is thrown, the cast itself fails the test.
        val refused = runCatching { client.createAiSession() }.exceptionOrNull() as PlatformApiException
        assertEquals(403, refused.statusCode)
        // The probe is expected to succeed despite the replaced token.
        assertTrue(client.probeAiTriage())
        client.logout()
        assertFalse(store.hasSession)
    }

    @Test fun triageQuickReplySendsTheChip() {
        patientServer("ann@x.test")
        val vm = HealthAppViewModel(patientApp)
        vm.patientSignIn("ann@x.test")
        // The two empty lambdas fill the screen's remaining parameters.
        rule.setContent { TriageChatScreen(vm, LanguageController(patientApp), {}, {}) }
        rule.onNodeWithText("Headache").performClick()
        // Two messages are expected: the chip text sent as the user's turn, then the reply.
        patientAwait { vm.triageMessages.size == 2 }
        assertEquals("Headache", vm.triageMessages[0].text)
        rule.onNodeWithText(vm.triageMessages[1].text).assertExists()
    }
}
