package ai.biosphere.health.ui.screens

import ai.biosphere.health.viewmodel.HealthAppViewModel
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The shared parent-care update flow: runs [action] if given, then reloads the overview. A failure
 * of either lands in [error] ("" when none) and leaves the overview as it was.
 */
internal suspend fun updateParentCare(
    viewModel: HealthAppViewModel,
    patientId: String,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    overview: MutableState<JSONObject?>,
    action: (suspend () -> Unit)? = null,
) {
    busy.value = true
    error.value = ""
    try {
        action?.invoke()
        overview.value = viewModel.loadParentCare(patientId)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (failure: Exception) {
        error.value = failure.message ?: "Parent care update failed."
    } finally {
        busy.value = false
    }
}
