/*
 * Loads the clinic snapshot for the expected patient id from the platform API, returning any
 * exception as a failed Result.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.model.ClinicSnapshot

class RefreshClinicDataResult(
    private val viewModel: HealthAppViewModel,
    private val expectedPatientId: String,
) {
    suspend operator fun invoke(): Result<ClinicSnapshot> = runCatching {
        viewModel.platformApi.loadClinicSnapshot(expectedPatientId)
    }
}
