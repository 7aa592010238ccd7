package ai.biosphere.health.ui.screens

import ai.biosphere.rawbridge.HeartSignal
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Off-main heart read, same pattern as [readEcgSignal]. */
internal suspend fun readHeartSignal(file: File): HeartSignal? =
    withContext(Dispatchers.Default) { HeartSignal.read(file) }
