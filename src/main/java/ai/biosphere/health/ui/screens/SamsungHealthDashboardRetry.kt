/*
 * Reruns the common dashboard card refresh with the same shared states and callback, differing
 * from the initial load only in how the reauthorization flag is chosen.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.data.SamsungDashboardSnapshot
import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Retry Samsung Health dashboard fetch; re-authorizes only after a failure. */
suspend fun samsungHealthDashboardRetry(
    failed: MutableState<Boolean>,
    activity: Activity,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    snapshot: MutableState<SamsungDashboardSnapshot?>,
    onHealthSnapshot: suspend (SamsungDashboardSnapshot) -> Unit,
) {
    // The flag is read when this call is made, so it reflects the previous attempt's outcome.
    samsungHealthDashboardCardRefresh(
        activity,
        scope,
        loading,
        failed,
        snapshot,
        onHealthSnapshot,
        forceReauthorize = failed.value,
    )
}
