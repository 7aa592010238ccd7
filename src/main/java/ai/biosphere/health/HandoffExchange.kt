/*
 * Trades a handoff code and verifier for a session through the exchange route and openSession.
 */
package ai.biosphere.health

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class HandoffExchange(
    private val handoff: Pair<String, String>,
    private val consumeHandoff: () -> Unit,
    private val state: MutableState<JSONObject?>,
    private val token: MutableState<String>,
) {
    suspend operator fun invoke() = try {
        val (code, verifier) = handoff
        val exchange = JSONObject().put("code", code).put("verifier", verifier)
        openSession(state, token, request("/api/auth/mobile/exchange", body = exchange))
    } finally {
        consumeHandoff()
    }
}
