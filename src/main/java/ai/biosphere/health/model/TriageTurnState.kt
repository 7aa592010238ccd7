/*
 * Per-turn triage status: every field defaults to null or false, so a blank state needs no
 * arguments.
 */
package ai.biosphere.health.model

data class TriageTurnState(
    val turnNumber: Int? = null,
    val status: String? = null,
    val urgency: String? = null,
    val responseMode: String? = null,
    val nextQuestion: String? = null,
    val progressPercent: Int? = null,
    val progressCompleted: Int? = null,
    val progressTotal: Int? = null,
    val safetyReviewed: Boolean = false,
    val clinicianReviewRequired: Boolean = false,
)
