/*
 * Saves profile info for the signed-in patient; a missing identity throws
 * PlatformAuthRequiredException, which ends up in the returned Result.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.model.GeneralInfo
import ai.biosphere.health.network.PlatformAuthRequiredException

internal suspend fun HealthAppViewModel.saveGeneralInfoResult(info: GeneralInfo): Result<GeneralInfo> {
    return runCatching {
        val patientId = platformIdentity?.patientId ?: throw PlatformAuthRequiredException()
        platformApi.updateAuthenticatedProfile(patientId, info)
    }
}
