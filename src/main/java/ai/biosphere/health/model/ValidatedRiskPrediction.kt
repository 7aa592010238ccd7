/*
 * Holds one risk score together with its review state, and derives a display percentage and a
 * reviewed flag from them.
 */
package ai.biosphere.health.model

import java.time.Instant
import kotlin.ranges.coerceIn

data class ValidatedRiskPrediction(
    val id: String,
    val model: RiskModelType,
    val modelVersion: String,
    val score: Double,
    val riskLevel: String,
    val source: String,
    val reviewStatus: String,
    val calculatedAt: Instant?,
    val reviewedAt: Instant?,
    val inputQuality: Map<String, String> = emptyMap(),
    val factors: List<PredictionFactor> = emptyList(),
) {
    /**
     * Clamps score to the range 0 to 1, then truncates: 0.876 gives 87, and 1.3 gives 100.
     */
    val scorePercent: Int get() = (score.coerceIn(0.0, 1.0) * 100.0).toInt()

    /**
     * The match is case-sensitive, so any other status counts as not reviewed.
     */
    val clinicianReviewed: Boolean
        get() = reviewStatus == "confirmed" || reviewStatus == "corrected"
}
