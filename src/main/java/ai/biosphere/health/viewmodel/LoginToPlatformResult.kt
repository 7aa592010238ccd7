/*
 * Calls the platform API's register or login with the same credentials, chosen by createAccount.
 * It returns the identity as a Result, and any thrown exception is captured as a failure.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.model.PlatformIdentity

class LoginToPlatformResult(
    private val viewModel: HealthAppViewModel,
    private val createAccount: Boolean,
    private val identifier: String,
    private val password: String,
) {
    suspend operator fun invoke(): Result<PlatformIdentity> = runCatching {
        if (createAccount) {
            viewModel.platformApi.register(identifier, password)
        } else {
            viewModel.platformApi.login(identifier, password)
        }
    }
}
