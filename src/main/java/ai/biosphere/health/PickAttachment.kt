package ai.biosphere.health

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONArray

/** Upload a picked document to the entry and reload the entry's attachments. */
suspend fun pickAttachment(
  context: Context,
  uri: Uri,
  entryPath: String,
  token: String,
  attachments: MutableState<JSONArray>,
) {
  uploadDocument(
    context,
    uri,
    entryPath,
    token,
  ) // Upload the picked file to the entry.
  // Runs after the upload finishes; a failed upload, a non-object reply or a missing items key
  // throws and keeps the old list.
  attachments.value =
    request(entryPath, token).getJSONArray(
      "items",
    ) // Reload the items attached to this entry.
}
