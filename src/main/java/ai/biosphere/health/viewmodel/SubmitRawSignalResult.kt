/*
 * Uploads a raw signal batch under this device's id, returning the receipt or failure as a Result.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.model.RawSignalBatch
import ai.biosphere.health.model.RawSignalReceipt

internal suspend fun HealthAppViewModel.submitRawSignalResult(batch: RawSignalBatch): Result<RawSignalReceipt> =
    runCatching {
        platformApi.uploadRawSignal(mobileDeviceId, batch)
    }
