/*
 * Reads a dashboard from the activity, then hands it to the view model to publish for the given
 * patient.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.data.SamsungDashboardReader
import ai.biosphere.health.viewmodel.HealthAppViewModel
import android.app.Activity

internal suspend fun readAndPublishParentCare(
    activity: Activity,
    viewModel: HealthAppViewModel,
    patientId: String
) {
    val dashboard = SamsungDashboardReader.read(activity, true)
    viewModel.publishParentCare(patientId, dashboard)
}
