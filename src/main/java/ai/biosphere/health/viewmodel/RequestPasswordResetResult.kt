/*
 * Requests a password reset for the email; the API's Boolean reply or any exception comes back as
 * a Result.
 */
package ai.biosphere.health.viewmodel

class RequestPasswordResetResult(
    private val viewModel: HealthAppViewModel,
    private val email: String,
) {
    suspend operator fun invoke(): Result<Boolean> = runCatching {
        viewModel.platformApi.requestPasswordReset(email)
    }
}
