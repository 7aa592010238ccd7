/*
 * Logs out through the platform API, turning any exception into a failed Result.
 */
package ai.biosphere.health.viewmodel

class LogoutPlatformResult(
    private val viewModel: HealthAppViewModel,
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        viewModel.platformApi.logout()
    }
}
