/*
 * Feeds the create-or-accept step through updateParentCare, the same wrapper the dashboard refresh
 * and the overview refresh call, so all three pass it the same busy, error and overview states.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.viewmodel.HealthAppViewModel
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshParentCareCode(
    create: Boolean,
    viewModel: HealthAppViewModel,
    patientId: String,
    label: MutableState<String>,
    invite: MutableState<String?>,
    code: MutableState<String>,
    editing: MutableState<Boolean?>,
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
    // Label, invite, code and editing go only into this block; updateParentCare itself receives
    // only busy, error and overview.
    createOrAcceptParentCare(create, viewModel, patientId, label, invite, code, editing)
}
