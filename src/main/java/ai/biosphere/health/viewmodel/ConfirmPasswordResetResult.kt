/*
 * Sends the reset token and new password to the platform API; any thrown exception becomes a
 * failed Result.
 */
package ai.biosphere.health.viewmodel

class ConfirmPasswordResetResult(
    private val viewModel: HealthAppViewModel,
    private val token: String,
    private val password: String,
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        viewModel.platformApi.confirmPasswordReset(token, password)
    }
}
