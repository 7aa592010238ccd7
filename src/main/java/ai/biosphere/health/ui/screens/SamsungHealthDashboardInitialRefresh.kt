/*
 * Starts the dashboard card's first load by handing the shared loading, failure and snapshot
 * states, the activity, scope and snapshot callback unchanged to the common card refresh.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.data.SamsungDashboardSnapshot
import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Initial Samsung Health dashboard card fetch. */
suspend fun samsungHealthDashboardInitialRefresh(
    activity: Activity,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    snapshot: MutableState<SamsungDashboardSnapshot?>,
    onHealthSnapshot: suspend (SamsungDashboardSnapshot) -> Unit,
) {
    // The first load always forces reauthorization, whatever the failure state holds.
    samsungHealthDashboardCardRefresh(
        activity,
        scope,
        loading,
        failed,
        snapshot,
        onHealthSnapshot,
        forceReauthorize = true,
    )
}
