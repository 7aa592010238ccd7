/*
 * An immutable value for one raw recording: id, mode, sample count, folder, optional signal
 * summary and JSON metadata.
 */
package ai.biosphere.health.raw

import ai.biosphere.rawbridge.SignalSummary
import java.io.File
import org.json.JSONObject

/**
 * latestValues defaults to the metadata's latest_values object, or to a new empty object when that
 * key is absent or not an object.
 */
data class RawRecording(
    val id: String,
    val mode: String,
    val count: Long,
    val at: Long,
    val folder: File,
    val summary: SignalSummary?,
    val stopReason: String,
    val metadata: JSONObject = JSONObject(),
    val unified: Boolean = false,
    val latestValues: JSONObject = metadata.optJSONObject("latest_values") ?: JSONObject(),
)
