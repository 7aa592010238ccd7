/*
 * Holds ready-made composable lambdas for the watch data hub screen: short button labels and
 * explanatory notes drawn through WatchText, plus a spacer and a progress bar used as lazy list
 * items. Each value is built once, when WatchDataHub is first accessed, and reused afterwards, so
 * callers pass the same lambda instance on every recomposition. The receiver type of each lambda
 * decides where it can be placed: RowScope for button content, ColumnScope for stacked notes and
 * LazyItemScope for list items.
 */
@file:Suppress("TooManyFunctions", "unused")

package ai.biosphere.health.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletons {
    /**
     * Members are internal, so only code in the same module can reference these lambdas.
     */
    object WatchDataHub {
        internal val openWatchLabel: @Composable RowScope.() -> Unit = { WatchText("Open BioSphere on watch") }

        internal val viewMeasurementLabel: @Composable RowScope.() -> Unit = { WatchText("View measurement & quality") }

        internal val openWatchPpgLabel: @Composable RowScope.() -> Unit = { WatchText("Open watch to record PPG") }

        /**
         * The ColumnScope receiver lets this note sit directly inside a Column, and the muted
         * color marks it as secondary text.
         */
        internal val noSessionsNote: @Composable ColumnScope.() -> Unit = {
            WatchText("Save a recording on your watch and tap Sync all sessions. Your previous phone recordings are preserved.", color = WatchMuted)
        }

        internal val showMoreLabel: @Composable RowScope.() -> Unit = { WatchText("Show more sessions") }

        internal val openWatchOxygenLabel: @Composable RowScope.() -> Unit = { WatchText("Open watch to measure oxygen") }

        internal val openWatchHeartLabel: @Composable RowScope.() -> Unit = { WatchText("Open watch to record Heart & IBI") }

        internal val exploreSessionLabel: @Composable RowScope.() -> Unit = { WatchText("Explore session") }

        internal val startPpgLabel: @Composable RowScope.() -> Unit = { WatchText("Green PPG · 60s") }

        /**
         * The three texts stack in order in the caller's Column; the first two use WatchMuted,
         * while the last uses WatchInk at 12.sp to set it apart.
         */
        internal val sessionDataNotes: @Composable ColumnScope.() -> Unit = {
            WatchText(
                "Waveforms, arrays, native events, quality flags, registration outcomes and metadata are kept in each original session. No missing value is replaced with a healthy reading.", color = WatchMuted
            )
            WatchText(
                "Battery temperature is not skin temperature. Private or unsupported sensors and missing GPS fixes remain visible in session outcomes. Health Connect records are shown separately below.",
                color = WatchMuted
            )
            WatchText("Transfers stay between your paired devices. This screen does not upload raw sessions to BioSphere Cloud.", color = WatchInk, fontSize = 12.sp)
        }

        internal val shareLabel: @Composable RowScope.() -> Unit = { WatchText("Share") }

        /**
         * Gives 20.dp of empty vertical room as its own lazy list item.
         */
        internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
            Spacer(Modifier.height(20.dp))
        }

        internal val backLabel: @Composable RowScope.() -> Unit = { WatchText("← Back") }

        /**
         * No progress value is passed, so the indicator is indeterminate, and it stretches to the
         * full item width.
         */
        internal val busyProgress: @Composable LazyItemScope.() -> Unit = {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        internal val startEcgLabel: @Composable RowScope.() -> Unit = { WatchText("ECG · 30s") }

        internal val openWatchMovementLabel: @Composable RowScope.() -> Unit = { WatchText("Open watch to record movement") }

        internal val saveZipLabel: @Composable RowScope.() -> Unit = { WatchText("Save ZIP") }
    }
}
