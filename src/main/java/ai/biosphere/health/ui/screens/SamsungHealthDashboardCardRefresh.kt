package ai.biosphere.health.ui.screens

import ai.biosphere.health.data.SamsungDashboardReader
import ai.biosphere.health.data.SamsungDashboardSnapshot
import android.app.Activity
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads the Samsung Health dashboard into [snapshot]. A thrown read sets [failed] and keeps the
 * previous snapshot. [onHealthSnapshot] runs in [scope] after the card is shown, and its failure
 * does not fail the card.
 */
internal suspend fun samsungHealthDashboardCardRefresh(
    activity: Activity,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    snapshot: MutableState<SamsungDashboardSnapshot?>,
    onHealthSnapshot: suspend (SamsungDashboardSnapshot) -> Unit,
    forceReauthorize: Boolean,
) {
    loading.value = true
    try {
        val data = SamsungDashboardReader.read(activity, forceReauthorize)
        snapshot.value = data
        failed.value = false
        scope.launch { runCatching { onHealthSnapshot(data) } }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        failed.value = true
    } finally {
        loading.value = false
    }
}
