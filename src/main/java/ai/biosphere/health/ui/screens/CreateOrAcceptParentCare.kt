/*
 * Runs one of two view-model calls chosen by create, then sets editing to null whichever branch
 * ran.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.viewmodel.HealthAppViewModel
import androidx.compose.runtime.MutableState

internal suspend fun createOrAcceptParentCare(
    create: Boolean,
    viewModel: HealthAppViewModel,
    patientId: String,
    label: MutableState<String>,
    invite: MutableState<String?>,
    code: MutableState<String>,
    editing: MutableState<Boolean?>
) {
    if (create) {
        // Only this branch writes invite, and the label is trimmed before it is sent.
        invite.value = viewModel.createParentCareCode(patientId, label.value.trim())
    } else {
        viewModel.acceptParentCareCode(patientId, code.value)
    }
    // This is reached only after the suspend call returns, so a thrown error leaves editing
    // unchanged.
    editing.value = null
}
