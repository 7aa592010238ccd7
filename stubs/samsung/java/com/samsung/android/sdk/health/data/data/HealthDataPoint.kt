// Stand-in for the Samsung Health Data SDK: one stored data point of the data file.
package com.samsung.android.sdk.health.data.data

import com.samsung.android.sdk.health.data.request.Field
import java.time.Instant
import org.json.JSONObject

class HealthDataPoint internal constructor(
    private val values: JSONObject,
    val startTime: Instant,
    val endTime: Instant?,
) {
    /** The point's value under the field's name, or null when the point has none. */
    fun <T> getValue(field: Field<T>): T? =
        values.opt(field.name)?.takeIf { it != JSONObject.NULL }?.let(field.parse)
}
