/*
 * Builds an inspection of the recording folder's JSONL file named by the current stream state,
 * passing the current field state and 250 to StreamInspection.read.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.raw.RawRecording
import ai.biosphere.rawbridge.StreamInspection
import androidx.compose.runtime.MutableState
import java.io.File

internal fun readStreamInspection(
    record: RawRecording,
    stream: MutableState<String>,
    field: MutableState<String>,
): StreamInspection = StreamInspection.read(File(record.folder, stream.value + ".jsonl"), field.value, 250)
