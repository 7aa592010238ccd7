/*
 * Calls updateParentCare with positional arguments and no trailing block, unlike the other two
 * callers, so it relies on a form that takes none.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.viewmodel.HealthAppViewModel
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshParentCareOverview(
    viewModel: HealthAppViewModel,
    patientId: String,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    overview: MutableState<JSONObject?>
) = updateParentCare(viewModel, patientId, busy, error, overview)
