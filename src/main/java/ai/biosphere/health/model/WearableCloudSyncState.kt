/*
 * Lists the four states a wearable cloud sync can report.
 */
package ai.biosphere.health.model

enum class WearableCloudSyncState { IDLE, SYNCING, SYNCED, ERROR }
