package ai.biosphere.health

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SubmitAppointment(
    private val data: JSONObject,
    private val tokenDelegate: MutableState<String>,
    private val stateDelegate: MutableState<JSONObject?>,
    private val feedbackDelegate: MutableState<String>,
) {
    suspend operator fun invoke() {
        val token = tokenDelegate.value
        request("/api/entries", token, JSONObject().put("kind", "appointment").put("data", data))
        // State is reloaded after posting so the new appointment shows; feedback is set only once
        // both requests return.
        stateDelegate.value = request("/api/state", tokenDelegate.value)
        feedbackDelegate.value = "Appointment requested. Your care team will confirm it."
    }
}
