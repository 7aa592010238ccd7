/*
 * Sends one triage message, creating an AI session first when none is active, and pairs the
 * session id with the turn.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.model.TriageTurnResult

internal suspend fun HealthAppViewModel.sendTriageTurn(
    activeSessionId: String?,
    clean: String,
): Result<Pair<String, TriageTurnResult>> = runCatching {
    val sessionId = activeSessionId ?: platformApi.createAiSession()
    val turn = platformApi.sendAiTurn(sessionId, clean)
    sessionId to turn
}
