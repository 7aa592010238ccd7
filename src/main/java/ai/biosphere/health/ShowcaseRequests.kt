package ai.biosphere.health

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The auth portal's origin: the setting biosphere.authPortal. MainActivity's Google start uses it too. */
internal val authPortalOrigin: String get() = System.getProperty("biosphere.authPortal", "https://auth-portal.example")

/** Two lowercase hex characters per byte. */
fun ByteArray.toHex(): String = joinToString("") { ((it.toInt() and 0xff) + 0x100).toString(16).substring(1) }

/** The showcase's JSON call on the auth portal: POST with a body, else GET; throws on a non-2xx reply. */
suspend fun request(path: String, token: String = "", body: JSONObject? = null): JSONObject =
    JSONObject(String(call(path, token, body?.let { "application/json" to it.toString().toByteArray() })))

/** Opens the session from a login, register or exchange reply; token and state change only once both are known. */
suspend fun openSession(state: MutableState<JSONObject?>, token: MutableState<String>, reply: JSONObject) {
    val session = reply.getString("token")
    val loaded = request("/api/state", session)
    token.value = session
    state.value = loaded
}

/** Posts the picked file's bytes to the entry's attachments. */
suspend fun uploadDocument(context: Context, uri: Uri, entryPath: String, token: String) {
    val (name, bytes) = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "document"
        name to requireNotNull(resolver.openInputStream(uri)) { "Cannot read $uri" }.use { it.readBytes() }
    }
    val type = context.contentResolver.getType(uri) ?: "application/octet-stream"
    call("$entryPath?name=${URLEncoder.encode(name, "UTF-8")}", token, type to bytes)
}

/** Writes the attachment with this id to the chosen URI. */
suspend fun downloadDocument(context: Context, uri: Uri, id: String, token: String) {
    val bytes = call("/api/attachments/${Uri.encode(id)}", token, null)
    withContext(Dispatchers.IO) {
        requireNotNull(context.contentResolver.openOutputStream(uri)) { "Cannot write $uri" }.use { it.write(bytes) }
    }
}

private suspend fun call(path: String, token: String, body: Pair<String, ByteArray>?): ByteArray =
    withContext(Dispatchers.IO) {
        val connection = URL(authPortalOrigin + path).openConnection() as HttpURLConnection
        try {
            if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", body.first)
                connection.outputStream.use { it.write(body.second) }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                val error = connection.errorStream?.use { String(it.readBytes()) }.orEmpty()
                throw IOException(runCatching { JSONObject(error).getString("error") }.getOrDefault("HTTP $code"))
            }
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
