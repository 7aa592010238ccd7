/*
 * Snapshot of watch connection state; the defaults describe an idle, disconnected watch with no
 * recordings and a zero last-received time.
 */
package ai.biosphere.health.raw

data class RawWatchState(
    val busy: Boolean = false,
    val status: String = "Ready to connect to your watch.",
    val recordings: List<RawRecording> = emptyList(),
    val connected: Boolean = false,
    val syncing: Boolean = false,
    val capabilities: String = "",
    val lastReceivedAt: Long = 0L,
)
