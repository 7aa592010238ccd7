/*
 * Revokes the given care entry through the view model, then clears the pending revokeId.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.viewmodel.HealthAppViewModel
import androidx.compose.runtime.MutableState
import java.util.UUID

internal suspend fun revokeParentCareAndClear(
    viewModel: HealthAppViewModel,
    patientId: String,
    careId: UUID,
    revokeId: MutableState<UUID?>
) {
    viewModel.revokeParentCare(patientId, careId)
    // Runs only after the suspend call returns, so if it throws, revokeId keeps its value.
    revokeId.value = null
}
