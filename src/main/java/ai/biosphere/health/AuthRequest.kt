/*
 * Posts the caller's body to the mobile register or login route and passes the reply to
 * openSession.
 */
package ai.biosphere.health

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AuthRequest(
    private val registering: Boolean,
    private val body: JSONObject,
    private val state: MutableState<JSONObject?>,
    private val token: MutableState<String>,
) {
    suspend operator fun invoke() {
        // The registering flag alone picks the route.
        val path = if (registering) "/api/auth/mobile/register" else "/api/auth/mobile/login"
        openSession(state, token, request(path, body = body))
    }
}
