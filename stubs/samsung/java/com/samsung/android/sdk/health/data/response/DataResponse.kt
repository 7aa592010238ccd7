// Stand-in for the Samsung Health Data SDK: one page of results; a null page token ends the read.
package com.samsung.android.sdk.health.data.response

class DataResponse<T> internal constructor(val dataList: List<T>, val pageToken: String?)
