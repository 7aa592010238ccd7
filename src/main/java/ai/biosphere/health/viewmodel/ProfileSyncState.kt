/*
 * Stages a profile load or save can be in.
 */
package ai.biosphere.health.viewmodel

enum class ProfileSyncState {
    IDLE,
    LOADING,
    SAVING,
    SAVED,
    ERROR,
}
