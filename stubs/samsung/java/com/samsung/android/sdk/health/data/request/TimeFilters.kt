// Stand-in for the Samsung Health Data SDK: time filters (start inclusive, end exclusive) and the
// grouping of an aggregate by local days.
package com.samsung.android.sdk.health.data.request

import java.time.Instant
import java.time.LocalDateTime

class InstantTimeFilter private constructor(val startTime: Instant, val endTime: Instant) {
    companion object {
        fun of(startTime: Instant, endTime: Instant) = InstantTimeFilter(startTime, endTime)
    }
}

class LocalTimeFilter private constructor(val startTime: LocalDateTime, val endTime: LocalDateTime) {
    companion object {
        fun of(startTime: LocalDateTime, endTime: LocalDateTime) = LocalTimeFilter(startTime, endTime)
    }
}

enum class LocalTimeGroupUnit { DAILY }

class LocalTimeGroup private constructor(val unit: LocalTimeGroupUnit, val multiplier: Int) {
    companion object {
        fun of(unit: LocalTimeGroupUnit, multiplier: Int): LocalTimeGroup {
            require(multiplier > 0) { "Group multiplier must be positive" }
            return LocalTimeGroup(unit, multiplier)
        }
    }
}

enum class Ordering { ASC, DESC }
