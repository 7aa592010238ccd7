// Stand-in for the Samsung Health Data SDK: the data types the app reads, each with the fields it
// reads from a point ("type" and the field names in the data file).
package com.samsung.android.sdk.health.data.request

import com.samsung.android.sdk.health.data.data.HealthDataPoint
import java.time.Duration

/** A value stored under [name] in a data point, converted by [parse]. */
class Field<T> internal constructor(val name: String, internal val parse: (Any) -> T)

private fun floatField(name: String) = Field(name) { (it as Number).toFloat() }

open class DataType internal constructor(val name: String) {
    /** A new builder for reading this type's points. */
    val readDataRequestBuilder: ReadDataRequest.DualTimeBuilder<HealthDataPoint>
        get() = ReadDataRequest.DualTimeBuilder(this)

    override fun toString() = name

    class HeartRateType internal constructor() : DataType("HEART_RATE") {
        companion object { val HEART_RATE = floatField("HEART_RATE") }
    }

    class BloodOxygenType internal constructor() : DataType("BLOOD_OXYGEN") {
        companion object { val OXYGEN_SATURATION = floatField("OXYGEN_SATURATION") }
    }

    class SleepType internal constructor() : DataType("SLEEP") {
        companion object { val DURATION = Field("DURATION") { Duration.parse(it as String) } }
    }

    class BloodPressureType internal constructor() : DataType("BLOOD_PRESSURE") {
        companion object {
            val SYSTOLIC = floatField("SYSTOLIC")
            val DIASTOLIC = floatField("DIASTOLIC")
        }
    }

    class StepsType internal constructor() : DataType("STEPS") {
        companion object {
            private val COUNT = Field("COUNT") { (it as Number).toLong() }

            /** The sum of the points' step counts. */
            val TOTAL = AggregateOperation("STEPS") { points -> points.sumOf { it.getValue(COUNT) ?: 0L } }
        }
    }
}

/** An aggregate over the points of one data type. */
class AggregateOperation<T> internal constructor(
    internal val dataType: String,
    internal val total: (List<HealthDataPoint>) -> T,
) {
    val requestBuilder: AggregateRequest.LocalTimeBuilder<T>
        get() = AggregateRequest.LocalTimeBuilder(this)
}
