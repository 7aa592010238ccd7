/*
 * An error carrying a status code, a message and an optional request id, which defaults to null.
 */
package ai.biosphere.health.network

class PlatformApiException(
    val statusCode: Int,
    message: String,
    val requestId: String? = null,
) : Exception(message)
