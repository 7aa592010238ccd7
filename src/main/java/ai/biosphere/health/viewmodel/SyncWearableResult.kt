/*
 * Registers this device with its build details, then uploads the vitals batch and returns the
 * upload call's Int as a Result.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.model.MobileVitalUpload
import android.os.Build

internal suspend fun HealthAppViewModel.syncWearableResult(records: List<MobileVitalUpload>): Result<Int> =
    runCatching {
        // Registration runs before every upload; if it throws, runCatching skips the upload.
        platformApi.registerMobileDevice(
            mobileDeviceId,
            Build.MANUFACTURER.orEmpty(),
            Build.MODEL.orEmpty(),
            Build.VERSION.RELEASE.orEmpty(),
            "1.7.0-oxygen",
        )
        platformApi.uploadVitalsBatch(mobileDeviceId, records)
    }
