/*
 * Signs the user in or registers them, then updates the shared view-model auth and clinic state
 * from the outcome. The network step runs on the IO dispatcher through LoginToPlatformResult. A
 * successful login still ends unauthenticated if the patient profile cannot be hydrated.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.model.ClinicLoadState
import ai.biosphere.health.model.PlatformAuthState
import ai.biosphere.health.model.TriageConnectivityState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginToPlatform(
    private val viewModel: HealthAppViewModel,
    private val createAccount: Boolean,
    private val identifier: String,
    private val password: String,
) {
    suspend operator fun invoke() {
        // Only the network call leaves the caller's context; the state writes below run back on
        // that context.
        val loginResult = withContext(Dispatchers.IO) {
            LoginToPlatformResult(viewModel, createAccount, identifier, password).invoke()
        }
        loginResult.onSuccess { identity ->
            if (!viewModel.hydrateAuthenticatedPatient(identity)) {
                viewModel.clinicLoginInProgress = false
                viewModel.platformAuthState = PlatformAuthState.UNAUTHENTICATED
                viewModel.platformAuthMessage = "Unable to establish a valid BioSphere profile session."
                viewModel.triageConnectivity = TriageConnectivityState.UNKNOWN
                viewModel.clinicState = ClinicLoadState.AUTH_REQUIRED
                return@onSuccess
            }
            viewModel.platformAuthState = PlatformAuthState.AUTHENTICATED
            viewModel.platformAuthMessage = null
            viewModel.clinicLoginInProgress = false
            viewModel.clinicMessage = "BioSphere account connected."
            // Clinic data and risk predictions are force-refreshed only when the connectivity
            // check returns true.
            if (viewModel.updateTriageConnectivityAfterAuth()) {
                viewModel.refreshClinicData(true)
                viewModel.refreshRiskPredictions(true)
            }
        }.onFailure { error ->
            viewModel.clinicLoginInProgress = false
            viewModel.clearAuthenticatedPatientState()
            viewModel.platformAuthState = PlatformAuthState.UNAUTHENTICATED
            // Uses a fixed fallback when the exception has no message; clinicMessage then copies
            // whichever text was chosen.
            viewModel.platformAuthMessage = error.message ?: "Unable to sign in to BioSphere."
            viewModel.clinicMessage = viewModel.platformAuthMessage
        }
    }
}
