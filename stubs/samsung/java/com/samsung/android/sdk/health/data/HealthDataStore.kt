// Stand-in for the Samsung Health Data SDK: the store, answering from the data file that
// HealthDataService names ("granted", "grantOnRequest" and "points").
package com.samsung.android.sdk.health.data

import android.app.Activity
import com.samsung.android.sdk.health.data.data.AggregatedData
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.AggregateRequest
import com.samsung.android.sdk.health.data.request.LocalTimeGroupUnit
import com.samsung.android.sdk.health.data.request.Ordering
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import com.samsung.android.sdk.health.data.response.DataResponse
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the data file anew on every call: FileHealthDataStore filters its "points" by type and
 * time, pages them by position and totals them per group of local days.
 */
interface HealthDataStore {
    suspend fun getGrantedPermissions(permissions: Set<Permission>): Set<Permission>
    suspend fun requestPermissions(permissions: Set<Permission>, activity: Activity): Set<Permission>
    suspend fun <T> aggregateData(request: AggregateRequest<T>): DataResponse<AggregatedData<T>>
    suspend fun readData(request: ReadDataRequest<HealthDataPoint>): DataResponse<HealthDataPoint>
}

internal class FileHealthDataStore(private val file: File) : HealthDataStore {
    private fun data() = synchronized(FileHealthDataStore::class) { JSONObject(file.readText()) }

    private fun names(data: JSONObject, key: String): Set<String> {
        val array = data.optJSONArray(key) ?: return emptySet()
        return (0 until array.length()).map { array.getString(it) }.toSet()
    }

    private fun granted(data: JSONObject, permissions: Set<Permission>): Set<Permission> {
        val granted = names(data, "granted")
        return permissions.filter { it.accessType == AccessType.READ && it.dataType.name in granted }.toSet()
    }

    override suspend fun getGrantedPermissions(permissions: Set<Permission>) = granted(data(), permissions)

    /** The user allows what "grantOnRequest" lists and denies the rest; allowed types are kept in "granted". */
    override suspend fun requestPermissions(permissions: Set<Permission>, activity: Activity): Set<Permission> =
        synchronized(FileHealthDataStore::class) {
            val data = data()
            // The activity is ignored and no screen is shown, unlike the SDK, which asks the user;
            // the answer comes from "grantOnRequest" alone and is written back into the file.
            val allowed = names(data, "grantOnRequest")
            val asked = permissions.filter { it.accessType == AccessType.READ }.map { it.dataType.name }
            data.put("granted", JSONArray((names(data, "granted") + asked.filter { it in allowed }).toList()))
            file.writeText(data.toString(2))
            granted(data, permissions)
        }

    private fun points(type: String): List<HealthDataPoint> {
        val array = data().optJSONArray("points") ?: return emptyList()
        return (0 until array.length()).map { array.getJSONObject(it) }
            .filter { it.getString("type") == type }
            .map { point ->
                HealthDataPoint(
                    point,
                    Instant.parse(point.getString("start")),
                    point.optString("end").takeIf(String::isNotEmpty)?.let(Instant::parse),
                )
            }
    }

    override suspend fun readData(request: ReadDataRequest<HealthDataPoint>): DataResponse<HealthDataPoint> {
        val filter = request.filter
        val points = points(request.dataType.name)
            .filter { filter == null || (it.startTime >= filter.startTime && it.startTime < filter.endTime) }
            .sortedBy { it.startTime }
            .let { if (request.ordering == Ordering.DESC) it.reversed() else it }
        // The page token is the position of the page's first point in the ordered result.
        val from = request.pageToken?.let { token ->
            requireNotNull(token.toIntOrNull()?.takeIf { it in 0..points.size }) { "Unknown page token" }
        } ?: 0
        val to = minOf(points.size, from + request.pageSize)
        return DataResponse(points.subList(from, to), if (to < points.size) to.toString() else null)
    }

    /** One result per group of local days in the filter that holds any point; empty groups are left out. */
    override suspend fun <T> aggregateData(request: AggregateRequest<T>): DataResponse<AggregatedData<T>> {
        val zone = ZoneId.systemDefault()
        // Only daily groups are accepted here; any other unit throws.
        check(request.group.unit == LocalTimeGroupUnit.DAILY)
        val points = points(request.operation.dataType)
        val groups = generateSequence(request.filter.startTime) { it.plusDays(request.group.multiplier.toLong()) }
            .takeWhile { it < request.filter.endTime }
            .mapNotNull { start ->
                val end = minOf(start.plusDays(request.group.multiplier.toLong()), request.filter.endTime)
                val inGroup = points.filter { LocalDateTime.ofInstant(it.startTime, zone).let { t -> t >= start && t < end } }
                if (inGroup.isEmpty()) null else
                    AggregatedData(request.operation.total(inGroup), start.atZone(zone).toInstant(), end.atZone(zone).toInstant())
            }
        return DataResponse(groups.toList(), null)
    }
}
