/*
 * Describes the watch link; the defaults give a disconnected, unsynced device.
 */
package ai.biosphere.health.model

data class WatchInfo(
    val deviceName: String = "Health Connect",
    val connected: Boolean = false,
    val synced: Boolean = false,
)
