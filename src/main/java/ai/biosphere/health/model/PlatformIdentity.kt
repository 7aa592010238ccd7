/*
 * Pairs patient and user identifiers with a username; email is optional and profileComplete
 * defaults to false.
 */
package ai.biosphere.health.model

data class PlatformIdentity(
    val patientId: String,
    val userId: String,
    val username: String,
    val email: String? = null,
    val profileComplete: Boolean = false,
)
