package ai.biosphere.health.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The screens use two spellings of the palette; these point at the values in Color.kt.
val biosphereBlue = BiosphereBlue
val biosphereMuted = BiosphereMuted
val biosphereRed = BiosphereRed
val biosphereBackground = Color(0xFFF5F8FC)

@Composable
fun BiosphereHealthTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = BiosphereBlue,
            secondary = BiosphereGreen,
            error = BiosphereRed,
            background = biosphereBackground,
            surface = Color.White
        ),
        content = content
    )
}
