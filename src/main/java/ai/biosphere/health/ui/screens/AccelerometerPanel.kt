/*
 * Shows an accelerometer recording from a file as three stacked line charts, one per axis, over a
 * shared time window the user picks. AccelerometerPanel reads the signal once per file path on the
 * IO dispatcher and keeps it, or the read error, in state keyed by that path. The window start and
 * length are kept in saveable state. Each axis card asks the signal for its points in the current
 * window, and AccelerationChart scales those points to its canvas.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.rawbridge.AccelerometerSignal
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AccelerometerPanel(source: File) {
    val path = source.path
    // Keying on path clears signal and error when the file changes, so the progress bar shows
    // again until the new read ends.
    var signal by remember(path) { mutableStateOf<AccelerometerSignal?>(null) }
    var error by remember(path) { mutableStateOf<String?>(null) }
    // Start and window length survive configuration changes; the 5 s default is one of the chip
    // values.
    var start by rememberSaveable(path) { mutableDoubleStateOf(0.0) }
    var window by rememberSaveable(path) { mutableDoubleStateOf(5.0) }
    // Any exception from the read becomes its message, or its string form when the message is
    // null; signal stays null, so only the error line appears.
    LaunchedEffect(path) { try { signal = withContext(Dispatchers.IO) { AccelerometerSignal.read(source) } } catch (e: Exception) { error = e.message ?: e.toString() } }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Accelerometer · X / Y / Z", fontSize = 21.sp, lineHeight = 28.sp)
        error?.let { AccelText("Could not open acceleration: $it", small = true, color = Color(0xFFAC2639)) }
        if (signal == null && error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        // These colors are indexed by axis 0 to 2, in the same X, Y, Z order as the loop below.
        val axisColors = listOf(Color(0xFFC54355), Color(0xFF148369), Color(0xFF4668B1))
        signal?.let { sig ->
            AccelText("${sig.sensorName} · ${if (sig.nativeSource) "Android sensor" else "Samsung SDK"}", small = true)
            AccelText("Units · ${sig.units} · ${sig.seconds.size} original events", small = true)
            if (sig.seconds.isEmpty()) AccelText("No acceleration events supplied.")
            else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf(2.0, 5.0, 10.0).forEach { s -> FilterChip(window == s, { window = s }, { AccelText("${s.toInt()} s") }) } }
                // The window is capped at the recording length, with a floor of 0.04 s. For
                // example, a 3 s recording with 5 s chosen gives a 3 s window and maxStart 0,
                // which hides the slider.
                val actualWindow = window.coerceAtMost(sig.durationSeconds.coerceAtLeast(0.04))
                val maxStart = (sig.durationSeconds - actualWindow).coerceAtLeast(0.0)
                // The saved start is clamped here on each composition, not written back, so it is
                // restored if a smaller window lets it fit again.
                val selectedStart = start.coerceIn(0.0, maxStart)
                AccelText(String.format(Locale.US, "%.2f–%.2f s of %.2f s", selectedStart, selectedStart + actualWindow, sig.durationSeconds), small = true)
                // The slider needs a non-empty range, so it and the step buttons appear only when
                // the window can move.
                if (maxStart > 0) {
                    Slider(selectedStart.toFloat(), { start = it.toDouble() }, valueRange = 0f..maxStart.toFloat())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each step moves one full window and is clamped. With a 5 s window,
                        // maxStart 10 and start 7, Next gives 10 and Previous gives 2.
                        OutlinedButton({ start = (selectedStart - actualWindow).coerceAtLeast(0.0) }, enabled = selectedStart > 0) { Icon(Icons.Default.KeyboardArrowLeft, "Previous") }
                        OutlinedButton({ start = (selectedStart + actualWindow).coerceAtMost(maxStart) }, enabled = selectedStart < maxStart) { Icon(Icons.Default.KeyboardArrowRight, "Next") }
                    }
                }
                listOf("X", "Y", "Z").forEachIndexed { axis, label ->
                    val points = remember(sig, axis, selectedStart, actualWindow) { sig.window(axis, selectedStart, actualWindow) }
                    // Non-finite samples are left out of the empty check and the min and max, but
                    // the chart still gets all points so they can break the line.
                    val visible = points.filter { it[0].isFinite() && it[1].isFinite() }
                    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(Color.White)) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            AccelText("Axis $label", color = axisColors[axis])
                            if (visible.isEmpty()) AccelText("No values in this window", small = true)
                            else {
                                AccelerationChart(points, selectedStart, actualWindow, axisColors[axis])
                                val minimum = visible.minOf { it[1] }
                                val maximum = visible.maxOf { it[1] }
                                AccelText(String.format(Locale.US, "%.4f to %.4f · %s", minimum, maximum, sig.units), small = true)
                            }
                            // This count covers the whole recording, not only the current window.
                            AccelText("Whole recording · missing axis values: ${sig.missing[axis]}", small = true)
                        }
                    }
                }
                if (sig.nativeSource) AccelText("Recorded accuracy · ${sig.unreliable} events with accuracy 0 or below · ${sig.unknownAccuracy} without accuracy. Original values remain visible.", small = true)
                AccelText("Non-increasing timestamps · ${sig.nonIncreasing}", small = true)
                AccelText("All axes share this time window, each with its own vertical scale. Original values include gravity. No smoothing, gravity removal or source conversion. Missing values and long gaps break the line.", small = true)
                if (!sig.nativeSource) AccelText("Samsung SDK integer values are shown unchanged, not labeled as native m/s². Select the Android accelerometer source for m/s².", small = true)
            }
        }
    }
}

/**
 * Small text is 12 sp on 17 sp lines; normal text is 17 sp on 23 sp lines.
 */
@Composable private fun AccelText(text: String, small: Boolean = false, color: Color = Color(0xFF173A43)) {
    Text(text, color = color, fontSize = if (small) 12.sp else 17.sp, lineHeight = if (small) 17.sp else 23.sp)
}

/**
 * The vertical scale comes only from this window's finite values, so each axis card is scaled on
 * its own.
 */
@Composable private fun AccelerationChart(points: Array<DoubleArray>, start: Double, length: Double, color: Color) = Canvas(Modifier.fillMaxWidth().height(140.dp).background(Color(0xFFF1F6F4), RoundedCornerShape(10.dp))) {
    val visible = points.filter { it[0].isFinite() && it[1].isFinite() }
    if (visible.isEmpty()) return@Canvas
    val grid = Color(0xFFDCE5E2)
    // Four inner vertical lines divide the width into fifths; three horizontal lines divide the
    // height into quarters.
    for (i in 1 until 5) drawLine(grid, Offset(size.width * i / 5, 0f), Offset(size.width * i / 5, size.height), 1f)
    for (i in 1 until 4) drawLine(grid, Offset(0f, size.height * i / 4), Offset(size.width, size.height * i / 4), 1f)
    val minimum = visible.minOf { it[1] }
    val maximum = visible.maxOf { it[1] }
    // The floor on range prevents division by zero; the flat case is drawn at mid-height instead.
    val range = (maximum - minimum).coerceAtLeast(1e-6)
    // A non-finite sample ends the current segment; the next finite one starts a new one.
    var drawing = false
    val path = Path()
    points.forEach { point ->
        if (!point[0].isFinite() || !point[1].isFinite()) drawing = false
        else {
            // Maps start..start+length across the width, leaving a 10 dp margin on each side. With
            // a 300 px width and 10 dp of 25 px, the window midpoint lands at 150 px.
            val x = (((point[0] - start) / length).toFloat() * (size.width - 20.dp.toPx())) + 10.dp.toPx()
            // Y is inverted: the minimum sits 10 dp above the bottom and the maximum 10 dp below
            // the top.
            val y = if (maximum == minimum) size.height / 2f else size.height - 10.dp.toPx() - (((point[1] - minimum) / range).toFloat() * (size.height - 20.dp.toPx()))
            if (drawing) path.lineTo(x, y) else path.moveTo(x, y)
            drawing = true
            // A path with only a moveTo draws nothing, so a lone sample gets a dot.
            if (visible.size == 1) drawCircle(color, 3.dp.toPx(), Offset(x, y))
        }
    }
    drawPath(path, color, style = Stroke(1.5f.dp.toPx()))
}
