/*
 * Posts data as a record entry, reloads the shared state, then shows a saved message.
 */
package ai.biosphere.health

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SubmitRecord(
    private val data: JSONObject,
    private val token: MutableState<String>,
    private val state: MutableState<JSONObject?>,
    private val feedback: MutableState<String>,
) {
    suspend operator fun invoke() {
        request("/api/entries", token.value, JSONObject().put("kind", "record").put("data", data))
        state.value = request("/api/state", token.value)
        // Set last, so it appears only if both requests return.
        feedback.value = "Record saved."
    }
}
