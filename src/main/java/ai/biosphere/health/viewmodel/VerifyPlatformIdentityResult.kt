/*
 * Fetches the signed-in identity, with any failure captured in the Result.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.model.PlatformIdentity

internal suspend fun HealthAppViewModel.verifyPlatformIdentityResult(): Result<PlatformIdentity> = runCatching {
    platformApi.authMe()
}
