/*
 * One triage chat entry holding its text and a mine flag.
 */
package ai.biosphere.health.model

data class TriageMessage(
    val text: String,
    val mine: Boolean,
)
