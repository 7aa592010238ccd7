// Stand-in for the Samsung Health Data SDK: one group's aggregate.
package com.samsung.android.sdk.health.data.data

import java.time.Instant

class AggregatedData<T> internal constructor(val value: T?, val startTime: Instant, val endTime: Instant)
