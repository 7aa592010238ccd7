/*
 * Shared helpers that load StandInServer with fresh accounts and pump the Robolectric main looper
 * until the view model's background work is done. patientServer must run before a view model is
 * built; the sign-in and log-out helpers add the matching wait to the view model's own calls.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.model.ClinicLoadState
import ai.biosphere.health.model.PlatformAuthState
import ai.biosphere.stubs.server.StandInServer
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so each use fetches the current test's application.
 */
internal val patientApp: Application get() = ApplicationProvider.getApplicationContext()

internal fun patientServer(vararg accounts: String) {
    StandInServer.start()
    StandInServer.reset()
    // An argument starting with { is a full JSON account; any other argument is an email given the
    // password secret123.
    accounts.forEach { StandInServer.seed(if (it.startsWith("{")) it else """{"email":"$it","password":"secret123"}""") }
}

/** Idles the main looper, where the view model's IO work comes back, until [done] holds. */
internal fun patientAwait(done: () -> Boolean) {
    // 20 seconds in all; past that, check throws with timed out.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives IO threads time to post their results.
        Thread.sleep(5)
    }
}

/** Waits until the session check or sign-in and the loads it starts have finished. */
internal fun HealthAppViewModel.patientSettled() = patientAwait {
    // IDLE counts as unfinished only while authenticated, since a signed-in view model is expected
    // to start a clinic load.
    !clinicLoginInProgress && platformAuthState != PlatformAuthState.CHECKING && !riskDashboard.loading &&
        clinicState != ClinicLoadState.LOADING && (clinicState != ClinicLoadState.IDLE || !platformAuthenticated)
}

internal fun HealthAppViewModel.patientSignIn(email: String, password: String = "secret123", create: Boolean = false) {
    loginToPlatform(email, password, create)
    patientSettled()
}

internal fun HealthAppViewModel.patientLogOut() {
    logoutPlatform()
    // Log-out waits only for clinicLoginInProgress to clear.
    patientAwait { !clinicLoginInProgress }
}
