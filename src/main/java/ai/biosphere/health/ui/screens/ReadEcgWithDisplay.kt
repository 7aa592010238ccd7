package ai.biosphere.health.ui.screens

import ai.biosphere.rawbridge.EcgSignal
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Off-main read of an ECG file together with its display samples (mode 1) in one round trip. */
internal suspend fun readEcgWithDisplay(file: File): Pair<EcgSignal, DoubleArray> =
    withContext(Dispatchers.Default) {
        val s = EcgSignal.read(file)
        // Display mode is fixed at 1 here, unlike displayEcgSignal, which reads it from state.
        s to s.display(1)
    }
