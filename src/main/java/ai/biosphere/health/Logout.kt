/*
 * Calls the logout route with the current token, then resets token, state and account locally.
 */
package ai.biosphere.health

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class Logout(
    private val token: MutableState<String>,
    private val state: MutableState<JSONObject?>,
    private val account: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        request("/api/auth/logout", token.value, JSONObject())
        // Skipped if the request throws.
        token.value = ""
        state.value = null
        account.value = false
    }
}
