/*
 * Shows a standalone screen with a heading above the raw watch card, inside the app theme.
 * onCreate sets the Compose content once: a Surface holds a scrolling, padded Column, then the
 * title, a 12dp gap and RawWatchCard.
 */
package ai.biosphere.health.raw

import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.health.ui.screens.RawWatchCard
import ai.biosphere.health.ui.theme.BiosphereHealthTheme
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class RawCaptureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BiosphereHealthTheme {
                Surface {
                    // Modifier order matters here. Insets padding comes before verticalScroll, so
                    // the scroll viewport stays inside the safe drawing area. The 16dp padding
                    // comes after scroll, so it pads the scrolled content rather than the
                    // viewport.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                    ) {
                        Text("BioSphere Raw", style = MaterialTheme.typography.headlineMedium)
                        Spacer(Modifier.height(12.dp))
                        // The card's language is fixed to English here and is not read from any
                        // setting.
                        RawWatchCard(AppLanguage.EN)
                    }
                }
            }
        }
    }
}
