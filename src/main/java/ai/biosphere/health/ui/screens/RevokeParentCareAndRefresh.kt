package ai.biosphere.health.ui.screens

import ai.biosphere.health.viewmodel.HealthAppViewModel
import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

/** Runs the revoke action for [id] through the shared update flow, which manages busy, failure and overview state. */
suspend fun revokeParentCareAndRefresh(
    viewModel: HealthAppViewModel,
    patientId: String,
    id: UUID,
    revokeId: MutableState<UUID?>,
    busy: MutableState<Boolean>,
    failure: MutableState<String>,
    overview: MutableState<JSONObject?>,
) {
    // The revoke argument is built before the update flow runs, from the same viewModel and
    // patientId that flow receives.
    updateParentCare(
        viewModel,
        patientId,
        busy,
        failure,
        overview,
        action = { revokeParentCareAndClear(viewModel, patientId, id, revokeId) },
    )
}
