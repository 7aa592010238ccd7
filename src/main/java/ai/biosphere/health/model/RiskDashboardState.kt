/*
 * Immutable dashboard snapshot: by default every model type is supported, while none is active and
 * no prediction is stored.
 */
package ai.biosphere.health.model

import java.time.Instant

data class RiskDashboardState(
    val loading: Boolean = false,
    val connectorConfigured: Boolean = false,
    val supportedModels: Set<RiskModelType> = RiskModelType.entries.toSet(),
    val activeModels: Set<RiskModelType> = emptySet(),
    val predictions: Map<RiskModelType, ValidatedRiskPrediction> = emptyMap(),
    val error: String? = null,
    val updatedAt: Instant? = null,
) {
    /**
     * Returns null when no prediction is stored for that model.
     */
    fun prediction(model: RiskModelType): ValidatedRiskPrediction? = predictions[model]
}
