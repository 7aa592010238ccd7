/*
 * Pairs an optional assistant reply with the turn state, which defaults to empty.
 */
package ai.biosphere.health.model

data class TriageTurnResult(
    val assistantMessage: String? = null,
    val state: TriageTurnState = TriageTurnState(),
)
