/*
 * Loads a heart recording from a file off the main thread and shows it as a summary card, a
 * movable time window, two scatter plots and paged text lists. HeartPanel holds all loading and
 * view state, keyed to the file path. Each recomposition derives a clamped window start and span
 * from that state and filters heart-rate points, beat intervals and events to that window.
 * HeartDots draws the plots, and HeartText applies one shared text style with a normal and a small
 * size.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.rawbridge.HeartSignal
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
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared text style; the small variant is used for captions and list rows, and the default colour
 * applies unless a caller passes a warning or error colour.
 */
@Composable
private fun HeartText(
    text: String,
    color: Color = Color(0xFF173A43),
    small: Boolean = false,
) = Text(
    text,
    color = color,
    fontSize = if (small) 12.sp else 16.sp,
    lineHeight = if (small) 17.sp else 22.sp,
)

/** Scatter plot drawn with Compose Canvas: points with a non-finite coordinate are skipped, no values are filled in. */
@Composable
private fun HeartDots(points: Array<DoubleArray>, xMinimum: Double, xSpan: Double, color: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each point is read as x at index 0 and y at index 1, so every array must hold at least
        // two values. Filtering once lets the canvas and the range label below use the same set.
        val finite = points.filter { it[0].isFinite() && it[1].isFinite() }
        Canvas(Modifier.fillMaxWidth().height(140.dp).background(Color(0xFFF0F5F4), RoundedCornerShape(12.dp))) {
            // Three grid lines sit at a quarter, half and three quarters of the height. They are
            // drawn before the empty check, so an empty plot still shows its grid.
            repeat(3) { index ->
                val y = size.height * (index + 1) / 4f
                drawLine(Color(0xFFD9E3E0), Offset(0f, y), Offset(size.width, y), 1f)
            }
            if (finite.isEmpty()) return@Canvas
            val minimumY = finite.minOf { it[1] }
            val maximumY = finite.maxOf { it[1] }
            // The floor of 1.0 keeps the division finite. With values from 70.0 to 70.4, the 0.4
            // spread is mapped over a range of 1, so the dots occupy only part of the height.
            val ySpan = maxOf(maximumY - minimumY, 1.0)
            val padding = 12.dp.toPx()
            finite.forEach { point ->
                val x = padding + ((point[0] - xMinimum) / xSpan * (size.width - padding * 2)).toFloat()
                // When every y value is equal, the dots sit on the vertical centre. Otherwise y is
                // inverted so that larger values appear higher on screen.
                val y = if (maximumY == minimumY) size.height / 2f else
                    size.height - padding - ((point[1] - minimumY) / ySpan * (size.height - padding * 2)).toFloat()
                drawCircle(color, radius = 3.dp.toPx(), center = Offset(x, y))
            }
        }
        // The minimum and maximum are computed again here because the values from the draw lambda
        // are not in scope outside it.
        if (finite.isNotEmpty()) {
            val minimumY = finite.minOf { it[1] }
            val maximumY = finite.maxOf { it[1] }
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            HeartText("Visible values · %.0f to %.0f".format(Locale.US, minimumY, maximumY), small = true)
        }
    }
}

@Composable
fun HeartPanel(source: File) {
    val key = source.path
    // Loaded state is reset whenever the source path changes.
    var signal by remember(key) { mutableStateOf<HeartSignal?>(null) }
    var failure by remember(key) { mutableStateOf<String?>(null) }
    // View settings survive recreation and reset when the source path changes.
    var startSeconds by rememberSaveable(key) { mutableDoubleStateOf(0.0) }
    var windowSeconds by rememberSaveable(key) { mutableDoubleStateOf(5.0) }
    var visibleIntervals by rememberSaveable(key) { mutableIntStateOf(20) }
    var showEvents by rememberSaveable(key) { mutableStateOf(false) }
    var visibleEvents by rememberSaveable(key) { mutableIntStateOf(20) }

    // The effect restarts when the path changes and cancels a load still running for the old path.
    // The read runs on Dispatchers.IO, and a thrown exception's message, or its toString when the
    // message is null, becomes the failure text.
    LaunchedEffect(key) {
        try {
            signal = withContext(Dispatchers.IO) { readHeartSignal(source) }
        } catch (caught: Exception) {
            failure = caught.message ?: caught.toString()
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Heart rate & beat intervals", fontSize = 21.sp, lineHeight = 28.sp)
        failure?.let {
            HeartText("Could not open heart recording: $it", Color(0xFFAC2639))
        }
        // Copying into a local val allows a smart cast, which the delegated var does not permit.
        val loaded = signal
        // The spinner shows only while neither a result nor an error exists.
        if (loaded == null && failure == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (loaded != null) {
            // seconds holds one entry per heart-rate event; when it is empty no window, plots or
            // lists are built.
            if (loaded.seconds.isEmpty()) {
                HeartText("No heart-rate events were delivered.")
            } else {
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFE7F4EF))) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        HeartText(
                            if (loaded.latestValidHeartRate.isFinite()) {
                                "Last successful heart rate · %.0f bpm".format(Locale.US, loaded.latestValidHeartRate)
                            } else "No successful heart-rate reading in this recording",
                        )
                        if (loaded.latestValidHeartSeconds.isFinite()) {
                            HeartText(
                                "Recorded at %.2f s · saved data, not live".format(
                                    Locale.US,
                                    loaded.latestValidHeartSeconds,
                                ),
                                small = true,
                            )
                        }
                        HeartText(
                            "Heart rate · ${loaded.validHeartRateCount} successful / ${loaded.seconds.size} events",
                            small = true,
                        )
                        HeartText(
                            "Beat intervals · ${loaded.validIntervalCount} valid / ${loaded.intervalCount} supplied",
                            small = true,
                        )
                        HeartText(
                            "A missing or unsuccessful reading is not shown as a healthy pulse.",
                            small = true,
                        )
                    }
                }
                // Window controls switch the visible slice only; the complete signal above is untouched.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Picking a window keeps the stored start but resets both list pages to 20;
                    // the start is clamped again below for the new span.
                    listOf(2.0, 5.0, 10.0).forEach { window ->
                        FilterChip(
                            selected = windowSeconds == window,
                            onClick = {
                                windowSeconds = window
                                visibleIntervals = 20
                                visibleEvents = 20
                            },
                            label = { HeartText("${window.toInt()} s") },
                        )
                    }
                }
                // The span is the chosen window, capped at the recording length, with a floor of
                // 0.04 s. A 3.2 s recording in a 5 s window gives 3.2; a zero-length recording
                // gives 0.04.
                val visibleSpan = min(windowSeconds, maxOf(loaded.durationSeconds, 0.04))
                // The clamp is applied only for display and is not written back to startSeconds.
                // For a 12 s recording and a 5 s span, the start is kept in 0..7.
                val start = startSeconds.coerceIn(0.0, max(loaded.durationSeconds - visibleSpan, 0.0))
                HeartText(
                    "%.2f–%.2f s of %.2f s".format(
                        Locale.US,
                        start,
                        start + visibleSpan,
                        loaded.durationSeconds,
                    ),
                    small = true,
                )
                // This is the same upper bound as the clamp above. When it is zero the whole
                // recording fits in one window, so the slider and the step buttons are hidden.
                val maximumStart = max(loaded.durationSeconds - visibleSpan, 0.0)
                if (maximumStart > 0.0) {
                    Slider(
                        start.toFloat(),
                        {
                            // Moving the slider also resets paging, so the lists start again at 20
                            // rows for the new slice.
                            startSeconds = it.toDouble()
                            visibleIntervals = 20
                            visibleEvents = 20
                        },
                        valueRange = 0f..maximumStart.toFloat(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(
                            {
                                // Steps back one full window, floored at zero; a start of 6.5 with
                                // a 5 s span becomes 1.5.
                                startSeconds = max(start - visibleSpan, 0.0)
                                visibleIntervals = 20
                                visibleEvents = 20
                            },
                            enabled = start > 0.0,
                        ) {
                            Icon(Icons.Outlined.ChevronLeft, "Earlier heart-rate window")
                        }
                        OutlinedButton(
                            {
                                // Stepping forward is capped at maximumStart, so the last window
                                // ends exactly at the recording's duration.
                                startSeconds = minOf(start + visibleSpan, maximumStart)
                                visibleIntervals = 20
                                visibleEvents = 20
                            },
                            enabled = start < maximumStart,
                        ) {
                            Icon(Icons.Outlined.ChevronRight, "Later heart-rate window")
                        }
                    }
                }
                // Recomputed only when the signal, start or span change. The chart's x range is
                // start to start + visibleSpan.
                val heartPoints = remember(loaded, start, visibleSpan) {
                    loaded.heartWindow(start, visibleSpan)
                }
                HeartText("Heart rate · bpm")
                HeartDots(heartPoints, start, visibleSpan, Color(0xFFC04159))
                // A non-finite y marks a missing or unsuccessful reading. HeartDots skips those,
                // so a window holding only such points draws just the grid, and this note explains
                // the empty plot.
                if (heartPoints.none { it[1].isFinite() }) {
                    HeartText(
                        "No successful heart-rate reading in this window.",
                        Color(0xFF93622E),
                        small = true,
                    )
                }
                HeartText(
                    "Dots show successful recorded values at their event times. No line is drawn across missing readings.",
                    small = true,
                )
                // Both bounds are inclusive, so an interval whose event time falls exactly on a
                // window edge appears in both neighbouring windows.
                val intervals = remember(loaded, start, visibleSpan) {
                    loaded.intervals.filter {
                        it.eventSeconds >= start && it.eventSeconds <= start + visibleSpan
                    }
                }
                HeartText("Beat intervals · milliseconds")
                // x is the interval's order and y is its milliseconds, or NaN when the interval is
                // not valid. Invalid intervals are therefore left off the plot but still listed
                // below.
                val intervalPoints = remember(intervals) {
                    intervals.map {
                        doubleArrayOf(
                            it.order.toDouble(),
                            if (it.valid) it.milliseconds else Double.NaN,
                        )
                    }.toTypedArray()
                }
                // The x range runs from the first to the last order in the filtered list, with a
                // span of at least 1. Orders 40 to 55 give a minimum of 40 and a span of 15; a
                // single interval at order 40 gives a span of 1 and a dot at the left edge.
                HeartDots(
                    intervalPoints,
                    intervals.firstOrNull()?.order?.toDouble() ?: 0.0,
                    maxOf((intervals.lastOrNull()?.order ?: 1) - (intervals.firstOrNull()?.order ?: 1), 1).toDouble(),
                    Color(0xFF366FA5),
                )
                HeartText(
                    "Interval order in selected events. The watch supplies interval lists with event timestamps, not an exact timestamp for each beat. No beat times are invented.",
                    small = true,
                )
                if (intervals.isEmpty()) HeartText("No beat intervals supplied in this window.", small = true)
                if (intervals.isNotEmpty() && intervals.none { it.valid }) {
                    HeartText(
                        "Intervals exist, but none have a valid value and successful status in this window.",
                        Color(0xFF93622E),
                        small = true,
                    )
                }
                // Only the first visibleIntervals rows are rendered. The milliseconds text and the
                // validity label are decided separately, so a finite value can still be shown as
                // not valid.
                intervals.take(visibleIntervals).forEach { interval ->
                    HeartText(
                        "#%d · %s · %s · status %s · event %.2f s".format(Locale.US,
                            interval.order,
                            if (interval.milliseconds.isFinite()) "%.0f ms".format(Locale.US, interval.milliseconds) else "Missing value",
                            when {
                                // valid is checked first, so a valid interval is labelled Valid
                                // before its status is looked at; a null status otherwise gets its
                                // own label.
                                interval.valid -> "Valid"
                                interval.status == null -> "Status not supplied"
                                else -> "Not valid"
                            },
                            interval.status?.toString() ?: "—",
                            interval.eventSeconds,
                        ),
                        small = true,
                    )
                }
                // The button appears only while rows are hidden; each press adds 20, and any
                // window change resets the count to 20.
                if (intervals.size > visibleIntervals) {
                    TextButton({ visibleIntervals += 20 }) {
                        HeartText("Load 20 more in this window")
                    }
                }
                // These counters cover the whole recording and do not change with the window.
                HeartText(
                    "Whole recording · ${loaded.missingIntervalStatus} intervals without status · " +
                        "${loaded.extraIntervalStatus} unmatched status entries · " +
                        "${loaded.nonIncreasing} non-increasing event timestamps",
                    small = true,
                )
                TextButton({ showEvents = !showEvents }) {
                    HeartText(if (showEvents) "Hide recorded heart-rate values" else "Show recorded heart-rate values & status")
                }
                if (showEvents) {
                    // Indices into the parallel seconds, heartRate and heartStatus arrays,
                    // filtered with the same inclusive bounds as the intervals.
                    val eventIndexes = loaded.seconds.indices.filter {
                        loaded.seconds[it] >= start &&
                            loaded.seconds[it] <= start + visibleSpan
                    }
                    eventIndexes.take(visibleEvents).forEach { index ->
                        HeartText(
                            "%.2f s · %s · %s (%s)".format(
                                Locale.US,
                                loaded.seconds[index],
                                if (loaded.heartRate[index].isFinite()) "%.0f bpm".format(Locale.US, loaded.heartRate[index]) else "Missing value",
                                HeartSignal.heartStatusText(loaded.heartStatus[index]),
                                loaded.heartStatus[index]?.toString() ?: "—",
                            ),
                            small = true,
                        )
                    }
                    // Paging works like the interval list, with its own counter that is reset by
                    // the same window changes.
                    if (eventIndexes.size > visibleEvents) {
                        TextButton({ visibleEvents += 20 }) {
                            HeartText("Load 20 more values in this window")
                        }
                    }
                }
                HeartText(
                    "This view does not calculate HRV or diagnose a rhythm. All original values and status lists remain in the session ZIP.",
                    small = true,
                )
            }
        }
    }
}
