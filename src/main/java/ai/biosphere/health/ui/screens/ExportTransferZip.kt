/*
 * Copies the recording's ZIP off the main thread and reports success or failure to the UI through
 * a shared message state.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.raw.RawRecording
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportTransferZip(context: Context, uri: Uri, record: RawRecording, message: MutableState<String>) {
    // Any exception from the copy, including a missing output stream, becomes an "Export failed"
    // message instead of propagating.
    message.value =
        runCatching { withContext(Dispatchers.IO) { saveTransferZip(context, uri, record) }; "Original ZIP saved" }
            .getOrElse { "Export failed: ${it.message}" }
}
