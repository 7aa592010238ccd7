package ai.biosphere.health.ui.screens

import ai.biosphere.rawbridge.EcgSignal
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Display samples for the current mode, computed off the main thread. */
internal suspend fun displayEcgSignal(signal: EcgSignal, mode: MutableIntState): DoubleArray =
    withContext(Dispatchers.Default) { signal.display(mode.intValue) }
