package ai.biosphere.health

import android.content.Context
import android.net.Uri

/**
 * Save an attachment to the chosen URI.
 */
suspend fun saveFile(
  context: Context,
  uri: Uri,
  id: String,
  token: String,
) {
  // Downloads the attachment with the given id and writes it to the chosen URI.
  downloadDocument(context, uri, id, token)
}
