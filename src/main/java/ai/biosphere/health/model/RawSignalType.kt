/*
 * Signal kinds, each with a lowercase API name and a display label.
 */
package ai.biosphere.health.model

enum class RawSignalType(val apiName: String, val label: String) {
    ECG("ecg", "ECG"),
    PPG("ppg", "PPG"),
    IMU("imu", "IMU"),
}
