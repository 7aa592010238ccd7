/*
 * Describes one vital measurement: its type, value, unit and timestamp, plus an optional second
 * value that defaults to null.
 */
package ai.biosphere.health.model

import java.time.Instant

data class MobileVitalUpload(
    val id: String,
    val type: String,
    val value: Double,
    val secondaryValue: Double? = null,
    val unit: String,
    val measuredAt: Instant,
)
