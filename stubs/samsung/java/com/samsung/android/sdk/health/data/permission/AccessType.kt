// Stand-in for the Samsung Health Data SDK: the access a permission gives.
package com.samsung.android.sdk.health.data.permission

enum class AccessType { READ }
