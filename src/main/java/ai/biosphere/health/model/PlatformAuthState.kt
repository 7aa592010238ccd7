/*
 * Four authentication states; their ordinals follow this declaration order, CHECKING first.
 */
package ai.biosphere.health.model

enum class PlatformAuthState {
    CHECKING,
    AUTHENTICATED,
    UNAUTHENTICATED,
    ERROR,
}
