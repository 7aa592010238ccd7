/*
 * Loads a saved oxygen recording from a file off the main thread and renders it as a Compose
 * panel. The panel shows a summary card for the last completed result, event counts, and a
 * filterable, paged history of every event. Its four pieces of state are keyed to the file path,
 * so opening another file resets the loaded signal, the error, the filter and the page size. The
 * filter and page size also survive configuration changes through rememberSaveable. Until the read
 * either stores a signal or records a failure message, a progress bar is shown, and the formatting
 * helpers print non-finite numbers as "Not supplied".
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.rawbridge.OxygenSignal
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// A one-off measurement is not rendered as a continuous waveform, and
// missing optional fields are called "Not supplied" rather than converted to zero.
@Composable
fun OxygenPanel(source: File) {
    val sourcePath = source.path
    // Signal and failure use plain remember, so they are dropped on configuration change and the
    // effect below reads the file again.
    var signal by remember(sourcePath) { mutableStateOf<OxygenSignal?>(null) }
    var failure by remember(sourcePath) { mutableStateOf<String?>(null) }
    // Starts at 10 and grows by ten with each press of the "Show ten more" button; choosing a
    // filter chip puts it back to 10.
    var visibleCount by rememberSaveable(sourcePath) { mutableIntStateOf(10) }
    // Holds "all", "completed" or "other"; any other string falls into the else branch of the
    // filter and behaves like "other".
    var filterName by rememberSaveable(sourcePath) { mutableStateOf("all") }

    // Keyed on the path, so a new file restarts the effect and Compose cancels any read still
    // running for the previous path.
    LaunchedEffect(sourcePath) {
        try {
            // Only the parse runs on the IO dispatcher; the result is assigned to state after
            // withContext returns.
            signal = withContext(Dispatchers.IO) {
                OxygenSignal.read(source)
            }
        } catch (e: Exception) {
            // Falls back to toString when the message is null, so failure always becomes non-null
            // and the progress bar below disappears.
            failure = e.message ?: e.toString()
        }
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Blood oxygen · SpO₂", fontSize = 22.sp, lineHeight = 29.sp)
        OxygenText("Saved on-demand measurement · not a live reading", small = true)

        failure?.let {
            OxygenText("Could not open oxygen recording: $it", small = true, color = Color(0xFFAC2639))
        }

        // Neither value set means the read has not finished; a failure hides the bar even though
        // no signal ever arrives.
        if (signal == null && failure == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }

        signal?.let { oxygen ->
            if (oxygen.events.isEmpty()) {
                OxygenText("No oxygen events were delivered. See Source outcomes below.")
                // Leaving the let here skips the summary card, the counts and the whole history
                // for a recording with no events.
                return@let
            }

            // Can be null even when events exist, and both the card colour and its contents switch
            // on that.
            val completed = oxygen.lastSuccessful
            Card(
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (completed != null) {
                        Color(0xFFE7F3F4)
                    } else {
                        Color(0xFFFFF1DD)
                    },
                )
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (completed != null) {
                        OxygenText("Last completed oxygen result")
                        Text(
                            "${oxygenNumber(completed.percentage)}%",
                            color = Color(0xFF146A78),
                            fontSize = 42.sp,
                            lineHeight = 50.sp,
                        )
                        OxygenText(
                            "Recorded at ${String.format(Locale.US, "%.2f", completed.seconds)} s of this session",
                            small = true,
                        )
                        // A zero, negative or non-finite pulse hides this line entirely, while the
                        // history rows below still print the raw pulse value.
                        if (completed.pulse.isFinite() && completed.pulse > 0) {
                            OxygenText(
                                "Pulse supplied with this result · " +
                                    "${oxygenNumber(completed.pulse)} bpm",
                                small = true,
                            )
                        }
                        OxygenText(
                            "Recorded accuracy flag · " +
                                (completed.accuracyFlag?.toString() ?: "Not supplied"),
                            small = true,
                        )
                    } else {
                        OxygenText("No completed oxygen result")
                        OxygenText(
                            "The saved events do not contain a completed measurement " +
                                "with a valid percentage. Zero is not displayed as an oxygen result.",
                            small = true,
                        )
                    }
                    // Cannot throw, because the early return above guarantees the list is
                    // non-empty.
                    val last = oxygen.events.last()
                    OxygenText("Last recorded event · ${last.description()}", small = true)
                    OxygenText(
                        "Event time ${String.format(Locale.US, "%.2f", last.seconds)} s · " +
                            "status ${last.status?.toString() ?: "Not supplied"}",
                        small = true,
                    )
                }
            }

            OxygenText(
                "${oxygen.successfulCount} events with completed values · " +
                    "${oxygen.events.size} original events",
                small = true,
            )
            OxygenText(
                "Calculating: ${oxygen.calculatingCount} · failure events: " +
                    "${oxygen.failureCount} · invalid completed values: " +
                    "${oxygen.invalidCompletionCount} · unknown/missing status: " +
                    "${oxygen.unknownStatusCount}",
                small = true,
            )

            OxygenText("Measurement event history")
            OxygenText(
                "Events are shown in original order. Repeated notifications are not separate measurements.",
                small = true,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Picking a chip also resets the page size, so each filter starts from its first
                // ten rows.
                listOf(
                    "all" to "All",
                    "completed" to "Completed values",
                    "other" to "Other events",
                ).forEach { (name, label) ->
                    FilterChip(
                        selected = filterName == name,
                        onClick = {
                            filterName = name
                            visibleCount = 10
                        },
                        label = { OxygenText(label, small = true) },
                    )
                }
            }

            // Events are indexed before filtering, so each row keeps its position in the full
            // list. For example, with "completed" chosen and successful events at positions 2 and
            // 5, the rows read #3 and #6. The result is only recomputed when the signal or the
            // filter changes.
            val visibleEvents = remember(oxygen, filterName) {
                oxygen.events.withIndex().filter { (_, event) ->
                    when (filterName) {
                        "all" -> true
                        "completed" -> event.successful
                        else -> !event.successful
                    }
                }
            }
            OxygenText("${visibleEvents.size} matching source events", small = true)
            // With 23 matches, the list shows 10 rows, then 20 after one press and all 23 after
            // another, at which point the button below disappears.
            visibleEvents.take(visibleCount).forEach { (index, event) ->
                Card(
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White,
                    )
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        OxygenText(
                            "#${index + 1} · " +
                                "${String.format(Locale.US, "%.2f", event.seconds)} s · " +
                                event.description()
                        )
                        // oxygenNumber prints "Not supplied" for NaN or infinite values, so the
                        // percent sign is only appended to finite numbers.
                        OxygenText(
                            "Recorded oxygen value · " +
                                "${oxygenNumber(event.percentage)}" +
                                (if (event.percentage.isFinite()) "%" else "") +
                                (if (!event.successful) " · not a completed result" else ""),
                            small = true,
                        )
                        OxygenText(
                            "Status ${event.status?.toString() ?: "Not supplied"} · " +
                                "accuracy flag ${event.accuracyFlag?.toString() ?: "Not supplied"}",
                            small = true,
                        )
                        // The if expression binds inside the string concatenation, so " bpm" is
                        // only added when the pulse is finite.
                        OxygenText(
                            "Recorded pulse value · ${oxygenNumber(event.pulse)}" +
                                if (event.pulse.isFinite()) " bpm" else "",
                            small = true,
                        )
                    }
                }
            }
            // Hidden once every matching event is already shown.
            if (visibleEvents.size > visibleCount) {
                TextButton(onClick = { visibleCount += 10 }) { OxygenText("Show ten more") }
            }

            OxygenText(
                "Original accuracy flags are retained without inventing a meaning " +
                    "for undocumented values. Non-increasing event timestamps: " +
                    "${oxygen.nonIncreasing}.",
                small = true,
            )
            OxygenText(
                "This is a one-off measurement, not a continuous wave. No " +
                    "interpolation or medical interpretation is added. Every " +
                    "original field remains in the session ZIP.",
                small = true,
            )

        }
    }
}

/**
 * Formats a number for display using US locale, so the decimal separator does not depend on the
 * device settings. Whole values print without decimals and other values print with one decimal:
 * 97.0 becomes "97", 97.26 becomes "97.3", and 99.97 becomes "100.0", because it is not whole
 * before rounding. NaN and infinities become "Not supplied" rather than zero.
 */
private fun oxygenNumber(value: Double): String {
    if (!value.isFinite()) return "Not supplied"
    val pattern = if (value == Math.rint(value)) "%.0f" else "%.1f"
    return String.format(Locale.US, pattern, value)
}

/**
 * Shared text style for the panel, with two sizes and a default dark teal colour that the error
 * line overrides.
 */
@Composable
private fun OxygenText(
    text: String,
    small: Boolean = false,
    color: Color = Color(0xFF173A43),
) {
    // Small text uses 12 sp with a 17 sp line height; normal text uses 16 sp with 22 sp.
    Text(
        text,
        color = color,
        fontSize = if (small) 12.sp else 16.sp,
        lineHeight = (if (small) 17 else 22).sp,
    )
}
