/*
 * Names one factor of a prediction; its text value and numeric contribution are optional and
 * default to null.
 */
package ai.biosphere.health.model

data class PredictionFactor(
    val name: String,
    val value: String? = null,
    val contribution: Double? = null,
)
