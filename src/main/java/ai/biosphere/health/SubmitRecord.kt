package ai.biosphere.health

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SubmitRecord(
    private val data: JSONObject,
    private val tokenDelegate: MutableState<String>,
    private val stateDelegate: MutableState<JSONObject?>,
    private val feedbackDelegate: MutableState<String>,
) {
    suspend operator fun invoke() {
        val token = tokenDelegate.value
        request("/api/entries", token, JSONObject().put("kind", "record").put("data", data))
        // Reloading state after posting makes the saved record appear; the message is set only
        // after both calls return.
        stateDelegate.value = request("/api/state", tokenDelegate.value)
        feedbackDelegate.value = "Record saved."
    }
}
