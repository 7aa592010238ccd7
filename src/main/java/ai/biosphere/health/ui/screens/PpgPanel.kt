/*
 * Loads a PPG recording from a file off the main thread and shows a progress bar, an error line or
 * three stacked charts. State is keyed by the file path. The chosen window length (2, 5 or 10 s)
 * and start time are clamped to the recording's duration on each recomposition. Each channel's
 * slice of that window goes to PpgChart, which scales it to its own range and breaks the line at
 * non-finite points.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.rawbridge.PpgSignal
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The three PPG channels — green, red and infrared — shown as three separate
 * time series over the same recording.
 */
@Composable
fun PpgPanel(source: File) {
    // Keyed by the file path so a different recording starts from fresh state.
    var signal by remember(source.path) { mutableStateOf<PpgSignal?>(null) }
    var failure by remember(source.path) { mutableStateOf<String?>(null) }
    // Saveable, so the scroll position and window length survive recreation of the screen; both
    // are clamped below before use, so a stale value cannot leave the range.
    var start by rememberSaveable(source.path) { mutableDoubleStateOf(0.0) }
    var windowSeconds by rememberSaveable(source.path) { mutableDoubleStateOf(5.0) }
    LaunchedEffect(source.path) {
        try {
            // The read runs on the IO dispatcher. The result is assigned back in the effect's own
            // coroutine, so the state write stays off the IO thread.
            signal = withContext(Dispatchers.IO) { PpgSignal.read(source) }
        } catch (ex: Exception) {
            // Falls back to toString when the exception has no message, so the error text is never
            // blank.
            failure = ex.message ?: ex.toString()
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("PPG · three channels", fontSize = 21.sp)
        Text("Green, red and infrared from the same recording.", fontSize = 12.sp)
        failure?.let { Text("PPG unavailable: $it", color = Color(0xFFAC2639)) }
        // The progress bar shows only while neither a signal nor a failure has arrived.
        if (signal == null && failure == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        signal?.let { s ->
            if (s.seconds.isEmpty()) Text("No PPG samples were delivered.")
            else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Exact double comparison in the chips is sound because windowSeconds is only
                    // ever set from these same literals or the saved default 5.0.
                    listOf(2.0, 5.0, 10.0).forEach { value ->
                        FilterChip(
                            selected = windowSeconds == value,
                            onClick = { windowSeconds = value },
                            label = { Text("${value.toInt()} s") },
                        )
                    }
                }
                // The 0.04 floor keeps the window positive, which PpgChart divides by. With a 0.01
                // s recording, actualWindow is min(5, 0.04) = 0.04.
                val actualWindow = min(windowSeconds, s.durationSeconds.coerceAtLeast(0.04))
                // Example: duration 12 s and window 5 s give maximumStart 7. A saved start of 9 is
                // then shown as safeStart 7.
                val maximumStart = (s.durationSeconds - actualWindow).coerceAtLeast(0.0)
                val safeStart = start.coerceIn(0.0, maximumStart)
                Text(
                    "%.2f–%.2f s of %.2f s · %d events".format(
                        Locale.US, safeStart, safeStart + actualWindow, s.durationSeconds, s.seconds.size,
                    ),
                    fontSize = 12.sp,
                )
                // When the whole recording fits in one window, maximumStart is 0, so the slider
                // and buttons are hidden and the range 0f..0f is never built.
                if (maximumStart > 0.0) {
                    // The slider writes the raw value, and the next recomposition clamps it
                    // through safeStart.
                    Slider(safeStart.toFloat(), { start = it.toDouble() }, valueRange = 0f..maximumStart.toFloat())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Steps by one full window. From safeStart 7 with window 5, Earlier gives
                        // 2 and Later goes back to 7 (the clamped maximum).
                        OutlinedButton({ start = (safeStart - actualWindow).coerceAtLeast(0.0) }, enabled = safeStart > 0.0) { Text("Earlier") }
                        OutlinedButton({ start = (safeStart + actualWindow).coerceAtMost(maximumStart) }, enabled = safeStart < maximumStart) { Text("Later") }
                    }
                }
                // Colours are indexed by channel, in the same order as the labels below (0 green,
                // 1 red, 2 infrared).
                val colors = listOf(Color(0xFF16824C), Color(0xFFC33B50), Color(0xFF7756AC))
                // Each channel's window is remembered against the signal, channel, start and
                // length, so it is only recomputed when one of them changes.
                listOf("Green", "Red", "Infrared").forEachIndexed { channel, label ->
                    val window = remember(s, channel, safeStart, actualWindow) { s.window(channel, safeStart, actualWindow) }
                    // Only finite points count as delivered values.
                    val draw = window.filter { it[0].isFinite() && it[1].isFinite() }
                    Card(
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                    ) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text(label, color = colors[channel], fontSize = 18.sp)
                            if (draw.isEmpty()) Text("No values in this time window", fontSize = 12.sp)
                            else {
                                // The unfiltered window is passed so the chart can see non-finite
                                // points and break the line there.
                                PpgChart(window, safeStart, actualWindow, colors[channel])
                                Text(
                                    "Source values · %.0f to %.0f".format(
                                        Locale.US, draw.minOf { it[1] }, draw.maxOf { it[1] },
                                    ),
                                    fontSize = 11.sp,
                                )
                            }
                            // These counts are indexed by channel and describe the whole
                            // recording, not the visible window.
                            Text(
                                "Whole recording · missing: ${s.missing[channel]} · nonzero status: ${s.flagged[channel]} · status not supplied: ${s.statusMissing[channel]}",
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
                Text(
                    "All three charts use the same time window. Each has its own vertical scale. Original values, no smoothing. Missing values and long gaps break the line. Status codes remain in the original file.",
                    fontSize = 11.sp,
                )
            }
        }
    }
}

@Composable
private fun PpgChart(points: Array<DoubleArray>, start: Double, window: Double, color: Color) {
    Canvas(
        Modifier.fillMaxWidth().height(140.dp).background(Color(0xFFF2F6F5), RoundedCornerShape(10.dp)),
    ) {
        // Filtered again here because the caller passes the full window, including non-finite
        // points.
        val finite = points.filter { it[0].isFinite() && it[1].isFinite() }
        if (finite.isEmpty()) return@Canvas
        val low = finite.minOf { it[1] }
        val high = finite.maxOf { it[1] }
        // The floor of 1.0 avoids division by zero on a flat signal. If every value is 100, then
        // span is 1 and all points sit on the bottom padding line.
        val span = (high - low).coerceAtLeast(1.0)
        val pad = 10.dp.toPx()
        // Five vertical grid lines at each sixth of the width; the horizontal loop below draws
        // three at each quarter of the height.
        for (index in 1 until 6) {
            val x = size.width * index / 6
            drawLine(Color(0xFFDCE5E2), Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
        }
        for (index in 1 until 4) {
            val y = size.height * index / 4
            drawLine(Color(0xFFDCE5E2), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
        }
        var path = Path()
        var started = false
        points.forEach { point ->
            if (point[0].isFinite() && point[1].isFinite()) {
                // x is the time's fraction of the window across the padded width. With start 7 and
                // window 5, a point at 9.5 s lands halfway.
                val x = pad + ((point[0] - start) / window * (size.width - 2f * pad)).toFloat()
                val y = size.height - pad - ((point[1] - low) / span * (size.height - 2f * pad)).toFloat()
                if (started) path.lineTo(x, y) else path.moveTo(x, y)
                started = true
                // A single finite point draws no line, so mark it with a dot.
                if (finite.size == 1) drawCircle(color, radius = 3.dp.toPx(), center = Offset(x, y))
            } else started = false
        }
        // The path is stroked once, after every subpath has been added.
        drawPath(path, color, style = Stroke(width = 1.5.dp.toPx()))
    }
}
