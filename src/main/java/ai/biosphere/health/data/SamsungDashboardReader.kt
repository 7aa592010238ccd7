/*
 * Reads a week of Samsung Health data into one dashboard snapshot after checking, and optionally
 * requesting, read access for heart rate, blood oxygen, steps, sleep and blood pressure. The
 * public read call settles permissions first, then switches to the IO dispatcher, where each data
 * type is read only if its permission is granted. Heart rate is paged in full. Oxygen, sleep and
 * blood pressure go through a helper that pages newest-first until a point gives a usable value,
 * while steps come from one daily aggregate for today. A failed read leaves only that field null
 * and flags the snapshot, so the other reads still run.
 */
package ai.biosphere.health.data

import android.app.Activity
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.request.InstantTimeFilter
import com.samsung.android.sdk.health.data.request.LocalTimeFilter
import com.samsung.android.sdk.health.data.request.LocalTimeGroup
import com.samsung.android.sdk.health.data.request.LocalTimeGroupUnit
import com.samsung.android.sdk.health.data.request.Ordering
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import com.samsung.android.sdk.health.data.response.DataResponse
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SamsungDashboardReader {
    suspend fun read(activity: Activity, requestAccess: Boolean): SamsungDashboardSnapshot {
        val healthDataStore = HealthDataService.getStore(activity.applicationContext)
        val requestedPermissions = setOf(
            DataTypes.HEART_RATE,
            DataTypes.BLOOD_OXYGEN,
            DataTypes.STEPS,
            DataTypes.SLEEP,
            DataTypes.BLOOD_PRESSURE,
        ).map { dataType ->
            Permission.of(dataType, AccessType.READ)
        }.toSet()

        val existingPermissions = healthDataStore.getGrantedPermissions(requestedPermissions)
        // The request is made only when requestAccess is true and at least one of the five read
        // permissions is absent. Its result replaces the existing set, so a partial grant still
        // yields a snapshot, with missingPermissions set to true.
        val grantedPermissions = if (requestAccess && !existingPermissions.containsAll(requestedPermissions)) {
            healthDataStore.requestPermissions(requestedPermissions, activity)
        } else {
            existingPermissions
        }

        return withContext(Dispatchers.IO) {
            val now = Instant.now()
            // Heart rate, oxygen, sleep and pressure share this seven-day window ending now, while
            // steps use today's local calendar day instead.
            val recentFilter = InstantTimeFilter.of(now.minus(Duration.ofDays(7)), now)
            val today = LocalDate.now(ZoneId.systemDefault())
            // The nested helper below writes to this flag. The reads run one after another while
            // the snapshot arguments are evaluated, so the final value reflects every read.
            var anyReadFailure = false

            // Returns null both when the type's permission is missing and when the read throws,
            // but only a thrown read sets readFailed.
            suspend fun <T> readIfGranted(type: DataType, read: suspend () -> T): T? {
                if (!grantedPermissions.contains(Permission.of(type, AccessType.READ))) return null
                return try {
                    read()
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    anyReadFailure = true
                    null
                }
            }

            // Heart rate is read before building the snapshot because both the full list and its
            // newest entry are needed. Without permission or after a failure, the list is empty
            // and heartRate is null.
            val heartRateHistory = readIfGranted(DataTypes.HEART_RATE) {
                heartRateHistory(healthDataStore, recentFilter)
            }.orEmpty()

            SamsungDashboardSnapshot(
                heartRate = heartRateHistory.maxByOrNull { it.at },
                heartRateHistory = heartRateHistory,
                oxygen = readIfGranted(DataTypes.BLOOD_OXYGEN) {
                    // Keeps the newest point whose saturation lies in 1 to 100. For example, 97.6
                    // becomes 98, while 0 or 104 is skipped and the search moves on to older
                    // points.
                    latest(
                        healthDataStore,
                        DataTypes.BLOOD_OXYGEN.readDataRequestBuilder,
                        recentFilter,
                    ) { point ->
                        point.getValue(DataType.BloodOxygenType.OXYGEN_SATURATION)
                            ?.takeIf { it in 1f..100f }
                            ?.roundToInt()
                    }
                },
                steps = readIfGranted(DataTypes.STEPS) {
                    // Spans local midnight to the next midnight. With one daily group, the first
                    // aggregate entry is today's total, and a negative total becomes null.
                    val todayFilter = LocalTimeFilter.of(
                        today.atStartOfDay(),
                        today.plusDays(1).atStartOfDay(),
                    )
                    val request = DataType.StepsType.TOTAL.requestBuilder
                        .setLocalTimeFilterWithGroup(
                            todayFilter,
                            LocalTimeGroup.of(LocalTimeGroupUnit.DAILY, 1),
                        )
                        .build()
                    healthDataStore.aggregateData(request)
                        .dataList
                        .firstOrNull()
                        ?.value
                        ?.takeIf { it >= 0L }
                },
                sleep = readIfGranted(DataTypes.SLEEP) {
                    // A zero or negative duration is skipped, so the result is the newest sleep
                    // record with a positive length.
                    latest(
                        healthDataStore,
                        DataTypes.SLEEP.readDataRequestBuilder,
                        recentFilter,
                    ) { point ->
                        point.getValue(DataType.SleepType.DURATION)
                            ?.takeIf { !it.isZero && !it.isNegative }
                    }
                },
                pressure = readIfGranted(DataTypes.BLOOD_PRESSURE) {
                    latest(
                        healthDataStore,
                        DataTypes.BLOOD_PRESSURE.readDataRequestBuilder,
                        recentFilter,
                    ) { point ->
                        val systolic = point.getValue(DataType.BloodPressureType.SYSTOLIC)
                            ?.positiveInt()
                        // Both readings must be at least 1 after rounding, or the point is
                        // skipped. For example, 120.4 over 79.6 gives 120 to 80, while a point
                        // with no diastolic value is passed over.
                        val diastolic = point.getValue(DataType.BloodPressureType.DIASTOLIC)
                            ?.positiveInt()
                        if (systolic != null && diastolic != null) systolic to diastolic else null
                    }
                },
                missingPermissions = !grantedPermissions.containsAll(requestedPermissions),
                readFailed = anyReadFailure,
            )
        }
    }

    /**
     * Pages newest-first, 200 points at a time, through the whole window with no early stop. It
     * keeps every point whose heart rate rounds to a positive value, stamped with its end time, or
     * its start time when the end time is missing.
     */
    private suspend fun heartRateHistory(
        healthDataStore: HealthDataStore,
        filter: InstantTimeFilter,
    ): List<SamsungMeasurement<Int>> {
        val builder = DataTypes.HEART_RATE.readDataRequestBuilder
            .setInstantTimeFilter(filter)
            .setPageSize(200)
            .setOrdering(Ordering.DESC)
        return buildList {
            val seenTokens = mutableSetOf<String>()
            var next: DataResponse<HealthDataPoint>? = healthDataStore.readData(builder.build())
            while (next != null) {
                next.dataList.forEach { point ->
                    point.getValue(DataType.HeartRateType.HEART_RATE)
                        ?.positiveInt()
                        ?.also { add(SamsungMeasurement(it, point.endTime ?: point.startTime)) }
                }
                // A missing or blank token ends paging. A repeated token makes check throw
                // IllegalStateException, which readIfGranted catches, so the whole history becomes
                // empty and readFailed is set.
                val pageToken = next.pageToken?.takeIf(String::isNotBlank) ?: break
                // Stop if the provider repeats a page token.
                check(seenTokens.add(pageToken)) { "Samsung Health returned the same page twice" }
                // The builder is reused, so the filter, page size and ordering carry over and only
                // the token changes between requests.
                builder.setPageToken(pageToken)
                next = healthDataStore.readData(builder.build())
            }
        }
    }

    /**
     * Returns the first point, in descending order across pages of 100, for which the extractor
     * gives a non-null value. It returns null when the pages run out with no match or the last
     * page has no token.
     */
    private suspend fun <T : Any> latest(
        store: HealthDataStore,
        builder: ReadDataRequest.DualTimeBuilder<HealthDataPoint>,
        filter: InstantTimeFilter,
        value: (HealthDataPoint) -> T?,
    ): SamsungMeasurement<T>? {
        val request = builder
            .setInstantTimeFilter(filter)
            .setPageSize(100)
            .setOrdering(Ordering.DESC)
            .build()
        var page: DataResponse<HealthDataPoint>? = store.readData(request)
        val seenTokens = mutableSetOf<String>()
        while (page != null) {
            val match = page.dataList.firstNotNullOfOrNull { point ->
                value(point)?.let { extracted ->
                    SamsungMeasurement(extracted, point.endTime ?: point.startTime)
                }
            }
            if (match != null) return match
            val nextToken = page.pageToken?.takeIf(String::isNotBlank) ?: return null
            // A repeated token throws here, ending the search. The caller records this as a read
            // failure.
            check(seenTokens.add(nextToken)) { "Samsung Health returned the same page twice" }
            builder.setPageToken(nextToken)
            page = store.readData(builder.build())
        }
        return null
    }

    /** Rounds finite values of at least 1; anything else yields null. */
    private fun Float.positiveInt(): Int? =
        if (!isFinite() || this < 1f) null else roundToInt()
}
