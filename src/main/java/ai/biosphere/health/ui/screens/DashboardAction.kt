/*
 * Pairs a displayed label with the callback to invoke on click.
 */
package ai.biosphere.health.ui.screens

internal data class DashboardAction(
    val label: String,
    val onClick: () -> Unit,
)
