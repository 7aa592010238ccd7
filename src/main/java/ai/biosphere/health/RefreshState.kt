/*
 * Replaces the shared state with the reply from the state route, fetched with the current token.
 */
package ai.biosphere.health

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RefreshState(
    private val token: MutableState<String>,
    private val state: MutableState<JSONObject?>,
) {
    suspend operator fun invoke() {
        state.value = request("/api/state", token.value)
    }
}
