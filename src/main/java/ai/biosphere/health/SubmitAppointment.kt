/*
 * Posts the appointment data as an entry of kind appointment, reloads the shared state, then sets
 * a confirmation message for the user.
 */
package ai.biosphere.health

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SubmitAppointment(
    private val data: JSONObject,
    private val token: MutableState<String>,
    private val state: MutableState<JSONObject?>,
    private val feedback: MutableState<String>,
) {
    suspend operator fun invoke() {
        request("/api/entries", token.value, JSONObject().put("kind", "appointment").put("data", data))
        // Runs only after the post returns.
        state.value = request("/api/state", token.value)
        feedback.value = "Appointment requested. Your care team will confirm it."
    }
}
