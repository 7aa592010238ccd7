/*
 * Sends one triage message and folds the result into the view model's triage state. The network
 * round trip runs on Dispatchers.IO through sendTriageTurn, and both outcomes clear triageBusy.
 * Success stores the session and turn state and appends the reply. Failure either expires the
 * sign-in or marks connectivity degraded.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.model.TriageConnectivityState
import ai.biosphere.health.model.TriageMessage
import ai.biosphere.health.network.PlatformAuthRequiredException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HealthAppViewModel.runTriageMessage(activeSessionId: String?, clean: String) {
    withContext(Dispatchers.IO) { sendTriageTurn(activeSessionId, clean) }.onSuccess { (sessionId, turn) ->
        triageConnectivity = TriageConnectivityState.READY
        triageSessionId = sessionId
        triageTurnState = turn.state
        // Uses the next question when the assistant message is null or blank; if both are missing,
        // an error is set instead.
        val text = turn.assistantMessage?.trim()?.takeIf { it.isNotBlank() }
            ?: turn.state.nextQuestion?.trim()?.takeIf { it.isNotBlank() }
        if (text != null) {
            triageMessages = triageMessages + TriageMessage(text, false)
        } else {
            triageError = "The clinical triage service returned no patient-facing response."
        }
        addTriageSafetyNotificationIfNeeded(sessionId, turn.state)
        triageBusy = false
    }.onFailure { error ->
        if (error is PlatformAuthRequiredException || !platformSession.hasSession) {
            expireAuthenticatedSession("Your BioSphere session has expired. Please sign in again.")
            triageError = "Your BioSphere session has expired. Please sign in again."
        } else {
            triageConnectivity = TriageConnectivityState.DEGRADED
            triageError = error.message ?: "Unable to reach AI triage. Please try again."
        }
        triageBusy = false
    }
}
