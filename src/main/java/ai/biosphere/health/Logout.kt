package ai.biosphere.health

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class Logout(
    private val tokenDelegate: MutableState<String>,
    private val stateDelegate: MutableState<JSONObject?>,
    private val accountDelegate: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Token, state and account flag are cleared only after the logout call returns normally.
        request("/api/auth/logout", tokenDelegate.value, JSONObject())
        tokenDelegate.value = ""
        stateDelegate.value = null
        accountDelegate.value = false
    }
}
