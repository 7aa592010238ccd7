package ai.biosphere.health

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RefreshState(
    private val tokenDelegate: MutableState<String>,
    private val stateDelegate: MutableState<JSONObject?>,
) {
    suspend operator fun invoke() {
        // Replaces the whole state with whatever /api/state returns.
        stateDelegate.value = request("/api/state", tokenDelegate.value)
    }
}
