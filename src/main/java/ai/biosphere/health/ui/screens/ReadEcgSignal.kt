package ai.biosphere.health.ui.screens

import ai.biosphere.rawbridge.EcgSignal
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads an ECG file off the main thread. */
internal suspend fun readEcgSignal(file: File): EcgSignal? =
    withContext(Dispatchers.Default) { EcgSignal.read(file) }
