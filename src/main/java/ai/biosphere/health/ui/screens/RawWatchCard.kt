/*
 * Renders the raw watch card by delegating to WatchDataHub.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.ui.localization.AppLanguage
import androidx.compose.runtime.Composable

@Composable
fun RawWatchCard(language: AppLanguage) {
    WatchDataHub(language)
}
