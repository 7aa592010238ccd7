/*
 * Wraps the dashboard read-and-publish step in updateParentCare, forwarding the patient and the
 * busy, error and overview states to it unchanged.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.viewmodel.HealthAppViewModel
import android.app.Activity
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshParentCare(
    activity: Activity,
    viewModel: HealthAppViewModel,
    patientId: String,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    overview: MutableState<JSONObject?>
) = updateParentCare(
    viewModel = viewModel,
    patientId = patientId,
    busy = busy,
    error = error,
    overview = overview
) {
    // Supplied as the trailing lambda, so the activity reaches updateParentCare only through this
    // block.
    readAndPublishParentCare(activity, viewModel, patientId)
}
