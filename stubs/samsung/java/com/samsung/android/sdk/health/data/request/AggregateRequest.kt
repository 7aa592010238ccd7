// Stand-in for the Samsung Health Data SDK: an aggregate over local-time groups.
package com.samsung.android.sdk.health.data.request

class AggregateRequest<T> internal constructor(
    internal val operation: AggregateOperation<T>,
    internal val filter: LocalTimeFilter,
    internal val group: LocalTimeGroup,
) {
    class LocalTimeBuilder<T> internal constructor(private val operation: AggregateOperation<T>) {
        private var filter: LocalTimeFilter? = null
        private var group: LocalTimeGroup? = null

        fun setLocalTimeFilterWithGroup(filter: LocalTimeFilter, group: LocalTimeGroup) = apply {
            this.filter = filter
            this.group = group
        }

        fun build() = AggregateRequest(
            operation,
            checkNotNull(filter) { "A local time filter is required" },
            checkNotNull(group),
        )
    }
}
