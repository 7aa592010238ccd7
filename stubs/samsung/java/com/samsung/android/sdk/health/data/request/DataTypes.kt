// Stand-in for the Samsung Health Data SDK: the data types the app reads.
package com.samsung.android.sdk.health.data.request

object DataTypes {
    val HEART_RATE = DataType.HeartRateType()
    val BLOOD_OXYGEN = DataType.BloodOxygenType()
    val STEPS = DataType.StepsType()
    val SLEEP = DataType.SleepType()
    val BLOOD_PRESSURE = DataType.BloodPressureType()
}
