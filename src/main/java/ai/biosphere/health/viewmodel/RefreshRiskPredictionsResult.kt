/*
 * Loads the risk dashboard from the platform API, returning any thrown exception as a failed
 * Result.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.model.RiskDashboardState

class RefreshRiskPredictionsResult(
    private val viewModel: HealthAppViewModel,
) {
    suspend operator fun invoke(): Result<RiskDashboardState> = runCatching {
        viewModel.platformApi.loadRiskDashboard()
    }
}
