// Stand-in for the Samsung Health Data SDK: a read of one data type's points.
package com.samsung.android.sdk.health.data.request

class ReadDataRequest<T> internal constructor(
    internal val dataType: DataType,
    internal val filter: InstantTimeFilter?,
    internal val pageSize: Int,
    internal val ordering: Ordering,
    internal val pageToken: String?,
) {
    /** Mutable: each setter changes this builder and returns it. */
    class DualTimeBuilder<T> internal constructor(private val dataType: DataType) {
        private var filter: InstantTimeFilter? = null
        private var pageSize = 1000
        private var ordering = Ordering.ASC
        private var pageToken: String? = null

        fun setInstantTimeFilter(filter: InstantTimeFilter) = apply { this.filter = filter }

        fun setPageSize(pageSize: Int) = apply {
            require(pageSize > 0) { "Page size must be positive" }
            this.pageSize = pageSize
        }

        fun setOrdering(ordering: Ordering) = apply { this.ordering = ordering }

        fun setPageToken(pageToken: String?) = apply { this.pageToken = pageToken }

        fun build() = ReadDataRequest<T>(dataType, filter, pageSize, ordering, pageToken)
    }
}
