/*
 * Reads a week of vital-sign records and today's step total from Health Connect and reduces them
 * to one snapshot of the newest value of each kind, plus diagnostics. availability() gates
 * everything: client() throws unless the SDK reports available, and hasRequiredPermissions()
 * checks availability first so it returns false instead of throwing. Callers should check both
 * before calling readLatestSnapshot(), which makes its reads one after another on a single client.
 * It then picks the newest record per type and derives the device name, record counts and source
 * packages from those same lists.
 */
package ai.biosphere.health.data

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class HealthConnectManager(private val context: Context) {

    /**
     * Only read permissions are requested, one per record type that readLatestSnapshot reads;
     * hasRequiredPermissions needs all six to be granted.
     */
    val requiredPermissions: Set<String> = setOf(
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(OxygenSaturationRecord::class),
        HealthPermission.getReadPermission(BloodPressureRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(RespiratoryRateRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
    )

    /**
     * Any status other than the two named ones falls to UNAVAILABLE, including codes this mapping
     * does not list.
     */
    fun availability(): HealthConnectAvailability {
        return when (HealthConnectClient.getSdkStatus(context)) {
            HealthConnectClient.SDK_AVAILABLE -> HealthConnectAvailability.AVAILABLE
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> HealthConnectAvailability.UPDATE_REQUIRED
            else -> HealthConnectAvailability.UNAVAILABLE
        }
    }

    /**
     * check throws IllegalStateException with the given message when Health Connect is not
     * available, so readLatestSnapshot fails on such a device rather than returning an empty
     * snapshot.
     */
    private fun client(): HealthConnectClient {
        check(availability() == HealthConnectAvailability.AVAILABLE) {
            "Health Connect is not available on this device"
        }
        return HealthConnectClient.getOrCreate(context)
    }

    /**
     * The early return keeps client() from throwing here. containsAll ignores extra granted
     * permissions, but a single missing one gives false.
     */
    suspend fun hasRequiredPermissions(): Boolean {
        if (availability() != HealthConnectAvailability.AVAILABLE) return false
        return client().permissionController.getGrantedPermissions().containsAll(requiredPermissions)
    }

    suspend fun readLatestSnapshot(): HealthConnectSnapshot {
        val healthClient = client()
        val now = Instant.now()
        // Vitals use a rolling seven-day window ending now, while steps use the start of the local
        // day in the system zone. For example, at 09:30 the step window runs from 00:00 today to
        // 09:30, but heart rate reaches back to 09:30 seven days earlier.
        val lookbackStart = now.minus(Duration.ofDays(7))
        val startOfToday = LocalDate.now()
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()

        // Each read is one request, and its records list holds at most pageSize entries from that
        // single response. Sleep uses a smaller page of 50.
        val heartRateRecords = healthClient.readRecords(
            ReadRecordsRequest(
                recordType = HeartRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(lookbackStart, now),
                pageSize = 100,
            )
        ).records
        val oxygenRecords = healthClient.readRecords(
            ReadRecordsRequest(
                recordType = OxygenSaturationRecord::class,
                timeRangeFilter = TimeRangeFilter.between(lookbackStart, now),
                pageSize = 100,
            )
        ).records
        val bloodPressureRecords = healthClient.readRecords(
            ReadRecordsRequest(
                recordType = BloodPressureRecord::class,
                timeRangeFilter = TimeRangeFilter.between(lookbackStart, now),
                pageSize = 100,
            )
        ).records
        val respiratoryRecords = healthClient.readRecords(
            ReadRecordsRequest(
                recordType = RespiratoryRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(lookbackStart, now),
                pageSize = 100,
            )
        ).records
        val sleepRecords = healthClient.readRecords(
            ReadRecordsRequest(
                recordType = SleepSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(lookbackStart, now),
                pageSize = 50,
            )
        ).records

        // When no step data exists, the aggregate has no COUNT_TOTAL entry, so the total defaults
        // to 0.
        val aggregateSteps = healthClient.aggregate(
            AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(startOfToday, now),
            )
        )[StepsRecord.COUNT_TOTAL] ?: 0L
        // These step records feed only the device fallback, the diagnostics and latestRecordedAt. The
        // step total comes from the aggregate above, which is not capped by page size.
        val stepRecords = healthClient.readRecords(
            ReadRecordsRequest(
                recordType = StepsRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startOfToday, now),
                pageSize = 100,
            )
        ).records

        // Heart rate records are series, so the newest individual sample across all records is
        // chosen. For example, if record A has samples at 08:00 and 08:05 and record B has one at
        // 07:00, the 08:05 sample wins.
        val latestHeartSample = heartRateRecords
            .asSequence()
            .flatMap { record -> record.samples.asSequence() }
            .maxByOrNull { sample -> sample.time }
        // If two records share the newest time, maxByOrNull keeps the first one in list order; the
        // same holds for the next two lines.
        val latestOxygen = oxygenRecords.maxByOrNull { record -> record.time }
        val latestBloodPressure = bloodPressureRecords.maxByOrNull { record -> record.time }
        val latestRespiratory = respiratoryRecords.maxByOrNull { record -> record.time }
        // Only sessions that have already ended and have a positive duration count.
        val latestSleep = sleepRecords
            .filter { record -> record.endTime <= now && record.endTime > record.startTime }
            .maxByOrNull { record -> record.endTime }
        // Minutes are truncated before dividing. For example, a session of 7 h 29 min 50 s gives
        // 449 minutes, which is about 7.483 hours. The filter above already ensures the duration
        // is positive.
        val latestSleepHours = latestSleep?.let { record ->
            Duration.between(record.startTime, record.endTime).toMinutes().coerceAtLeast(0) / 60.0
        }

        // The first non-null device wins, in this fixed order. The heart rate entry uses the
        // record with the latest endTime, which need not be the record holding the latest sample.
        // Later, manufacturer and model are trimmed, blanks and duplicates are dropped, and they
        // are joined, so "ABC" and "ABC" give "ABC". An empty result becomes null.
        val latestDevice = listOf(
            heartRateRecords.maxByOrNull { record -> record.endTime }?.metadata?.device,
            latestOxygen?.metadata?.device,
            latestBloodPressure?.metadata?.device,
            latestRespiratory?.metadata?.device,
            latestSleep?.metadata?.device,
            stepRecords.firstOrNull()?.metadata?.device,
        ).firstNotNullOfOrNull { device -> device }

        // linkedMapOf keeps the labels in this insertion order. Heart rate counts samples rather
        // than records. Sleep counts every session read, including those the filter above drops.
        val diagnostics = HealthConnectDiagnostics(
            recordCounts = linkedMapOf(
                "Heart rate" to heartRateRecords.sumOf { record -> record.samples.size },
                "SpO2" to oxygenRecords.size,
                "Blood pressure" to bloodPressureRecords.size,
                "Steps" to stepRecords.size,
                "Respiratory rate" to respiratoryRecords.size,
                "Sleep" to sleepRecords.size,
            ),
            sourcePackages = buildSet {
                // The set removes duplicate package names across all record types. Blank names are
                // then dropped and the rest sorted alphabetically into a list.
                heartRateRecords.forEach { add(it.metadata.dataOrigin.packageName) }
                oxygenRecords.forEach { add(it.metadata.dataOrigin.packageName) }
                bloodPressureRecords.forEach { add(it.metadata.dataOrigin.packageName) }
                stepRecords.forEach { add(it.metadata.dataOrigin.packageName) }
                respiratoryRecords.forEach { add(it.metadata.dataOrigin.packageName) }
                sleepRecords.forEach { add(it.metadata.dataOrigin.packageName) }
            }.filter { it.isNotBlank() }.sorted(),
        )

        // Values are truncated by toInt, so 97.6 percent becomes 97. Steps are clamped to
        // Int.MAX_VALUE before narrowing. stepsAt is always the read time, even when no step
        // data exists. latestRecordedAt is the newest measurement time found, and it is null if there
        // is none. The first step record is taken in returned order, not by time.
        return HealthConnectSnapshot(
            heartRate = latestHeartSample?.beatsPerMinute?.toInt(),
            spo2 = latestOxygen?.percentage?.value?.toInt(),
            systolic = latestBloodPressure?.systolic?.inMillimetersOfMercury?.toInt(),
            diastolic = latestBloodPressure?.diastolic?.inMillimetersOfMercury?.toInt(),
            steps = aggregateSteps.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            respiratoryRate = latestRespiratory?.rate?.toInt(),
            sleepHours = latestSleepHours,
            deviceName = latestDevice?.let { device ->
                listOf(device.manufacturer, device.model)
                    .filterNotNull()
                    .map { value -> value.trim() }
                    .filter { value -> value.isNotBlank() }
                    .distinct()
                    .joinToString(" ")
            }?.takeIf { value -> value.isNotBlank() },
            heartRateAt = latestHeartSample?.time,
            spo2At = latestOxygen?.time,
            bloodPressureAt = latestBloodPressure?.time,
            stepsAt = now,
            respiratoryRateAt = latestRespiratory?.time,
            sleepAt = latestSleep?.endTime,
            latestRecordedAt = listOfNotNull(
                latestHeartSample?.time,
                latestOxygen?.time,
                latestBloodPressure?.time,
                latestRespiratory?.time,
                latestSleep?.endTime,
                stepRecords.firstOrNull()?.endTime,
            ).maxOrNull(),
            diagnostics = diagnostics,
        )
    }
}
