/*
 * Posts the intake details as a new entry, then reloads the shared state, then sets a confirmation
 * message.
 */
package ai.biosphere.health

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun submitTriage(
  details: JSONObject,
  token: MutableState<String>,
  state: MutableState<JSONObject?>,
  feedback: MutableState<String>,
) {
  request(
    "/api/entries",
    token.value,
    JSONObject().put("kind", "intake").put("data", details),
  )
  state.value =
    request("/api/state", token.value)
  // Set only after both requests have returned.
  feedback.value = "Triage request submitted."
}
