package ai.biosphere.health

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext

/**
 * True when the system asks for reduced motion, that is when animations are switched off
 * (animator duration scale 0).
 */
@Composable
fun rememberReducedMotionPreference(): Boolean {
    val resolver = LocalContext.current.contentResolver
    return remember(resolver) { Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f }
}

/**
 * Tab-switch motion: each new label fades its content in. Reduced motion shows it at once.
 */
@Composable
fun AppMotionHost(label: String, content: @Composable () -> Unit) {
    val reduceMotion = rememberReducedMotionPreference()
    val alpha = remember(label) { Animatable(if (reduceMotion) 1f else 0f) }
    LaunchedEffect(label) { alpha.animateTo(1f, tween(220)) }
    Box(Modifier.graphicsLayer { this.alpha = alpha.value }) { content() }
}

/**
 * Hosts one route's page. The page is keyed on the route, so a route's local state (a form, a
 * search, a dialog) belongs to that route and starts fresh when another route takes its place.
 */
@Composable
fun SharedElementTransitionHost(route: String, content: @Composable () -> Unit) {
    key(route) { content() }
}
