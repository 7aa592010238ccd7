/*
 * Shows a recorded ECG from a file as a scrollable trace, with counts for contact, gaps and
 * saturation. It has two views: a full viewer and a reduced, localized patient view. EcgPanel
 * loads the signal on the IO dispatcher and then builds the values for the chosen processing mode
 * on the Default dispatcher. It passes both to EcgChart together with the window start, span and
 * gain. EcgChart keeps the samples whose time falls in the window, scales them onto a grid and
 * joins them with segments, breaking the line at non-finite values and marked breaks. Window and
 * scale state is keyed by the file path, so opening another file resets it.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.rawbridge.EcgSignal
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Passing a language switches to the patient view and returns; otherwise the full viewer runs.
 * Modes 0, 1 and 2 select the raw, centered and centered plus notch displays, with centered as the
 * default. A gain of 0 means automatic vertical scaling.
 */
@Composable
fun EcgPanel(source: File, patientLanguage: AppLanguage? = null) {
    if (patientLanguage != null) {
        PatientEcgPanel(source, patientLanguage)
        return
    }
    var signal by remember(source.path) { mutableStateOf<EcgSignal?>(null) }
    var loadError by remember(source.path) { mutableStateOf<String?>(null) }
    // rememberSaveable keeps mode, start, span and gain across configuration changes, while the
    // loaded signal and display values are rebuilt.
    val modeState = rememberSaveable(source.path) { mutableIntStateOf(1) }
    var mode by modeState
    // Each recording opens at 0 s; a saved start is clamped through safeStart below.
    var start by rememberSaveable(source.path) { mutableDoubleStateOf(0.0) }
    var span by rememberSaveable(source.path) { mutableDoubleStateOf(5.0) }
    var gain by rememberSaveable(source.path) { mutableDoubleStateOf(0.0) }
    var displayValues by remember(source.path) { mutableStateOf<DoubleArray?>(null) }
    var displayBusy by remember { mutableStateOf(false) }

    // Loading runs once per path. Any exception message becomes loadError, which hides the
    // progress bar and shows the error line.
    LaunchedEffect(source.path) {
        try { signal = withContext(Dispatchers.IO) { readEcgSignal(source) } }
        catch (e: Exception) { loadError = e.message ?: e.toString() }
    }
    // Reruns when the signal arrives or the mode chip changes. If a new mode is picked mid-build,
    // this coroutine is cancelled, and the finally block still clears the busy flag before the
    // next run sets it again.
    LaunchedEffect(signal, mode) {
        val current = signal ?: return@LaunchedEffect
        displayBusy = true
        try {
            displayValues = withContext(Dispatchers.Default) { displayEcgSignal(current, modeState) }
        } finally {
            displayBusy = false
        }
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        EcgText("ECG signal viewer", fontSize = 21.sp)
        EcgText(
            "Original recording and explicitly labeled display processing. No rhythm diagnosis.",
            fontSize = 12.sp,
        )
        loadError?.let { EcgText("ECG unavailable: $it", color = Color(0xFFAB263C)) }
        if (signal == null && loadError == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Nothing below is drawn until the signal exists. The empty-raw check keeps the chart from
        // being asked to scale zero samples.
        val current = signal ?: return@Column
        if (current.raw.isEmpty()) {
            EcgText("No ECG samples were delivered in this session.")
            return@Column
        }
        // Example: a 30 s recording with a 5 s span gives maxStart 25, so the last window is 25–30
        // s. A recording shorter than the span gives 0 and a fixed window.
        val maxStart = max(0.0, current.durationSeconds - span)
        val safeStart = start.coerceIn(0.0, maxStart)

        EcgText(
            "${current.raw.size} original samples · ${format(current.durationSeconds)} s · nominal 500 Hz",
            fontSize = 13.sp,
        )
        EcgText(
            "Display time is reconstructed at nominal 500 Hz using packet order and sequence continuity, not individual measured sample times. " +
                "Packet timestamp jitter is not sample loss; discontinuities remain gaps." +
                if (current.inferredPackets) " Older packet boundaries are inferred." else " Explicit packet positions are available.",
            fontSize = 11.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("Raw", "Centered", "Centered + 50 Hz").forEachIndexed { index, label ->
                FilterChip(mode == index, onClick = { mode = index }, label = { EcgText(label, fontSize = 11.sp) })
            }
        }
        EcgText(
            when (mode) {
                0 -> "RAW · exact SDK amplitude; no filtering. Contact-off samples remain visible in red."
                1 -> "DISPLAY ONLY · centered 1-second moving mean removed. Slow waveform components can change."
                else -> "DISPLAY ONLY · same baseline removal + forward/backward 50 Hz notch (Q 30). Waveform shape can change."
            },
            fontSize = 12.sp,
            color = Color(0xFF5B435A),
        )
        if (mode > 0) {
            EcgText(
                "Processed views leave gaps for missing/contact-off samples and a 0.5 s guard at each segment edge. " +
                    "Segments shorter than 2 s are not processed. The ZIP always contains the original data.",
                fontSize = 11.sp,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(2.0, 5.0, 10.0).forEach {
                FilterChip(span == it, onClick = { span = it }, label = { EcgText("${it.toInt()} s") })
            }
        }
        if (displayBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The chart is hidden while a build runs, so values from the previous mode never appear
        // under the new mode's label.
        displayValues?.takeIf { !displayBusy }?.let { values ->
            EcgChart(
                current,
                values,
                safeStart,
                span,
                gain,
                Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .pointerInput(current, span) {
                        detectHorizontalDragGestures { change, dragAmount ->
                            change.consume()
                            // Dragging converts pixels to seconds. On a 1000 px chart with a 5 s
                            // span, a 200 px drag to the right moves start back by 1 s, so the
                            // trace follows the finger. The result is clamped to the same
                            // 0..maxStart range.
                            start = (start - dragAmount / size.width * span)
                                .coerceIn(0.0, max(0.0, current.durationSeconds - span))
                        }
                    },
            )
        }
        EcgText(
            "${format(safeStart)}–${format(min(current.durationSeconds, safeStart + span))} s · swipe the trace or move the slider",
            fontSize = 12.sp,
        )
        // When maxStart is 0 the slider is disabled, and its range is widened to 0.001 so it never
        // has zero width.
        Slider(
            value = safeStart.toFloat(),
            onValueChange = { start = it.toDouble() },
            enabled = maxStart > 0.0,
            valueRange = 0f..max(maxStart, 0.001).toFloat(),
        )

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Earlier and Later step one whole span from the clamped start, stopping at 0 and at
            // maxStart.
            OutlinedButton(onClick = { start = max(0.0, safeStart - span) }) { EcgText("◀ Earlier") }
            OutlinedButton(onClick = { start = min(maxStart, safeStart + span) }) { EcgText("Later ▶") }
        }

        EcgText("Vertical scale · source mV", fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(0.0, 1.0, 2.0, 5.0).forEach {
                FilterChip(gain == it, onClick = { gain = it }, label = { EcgText(if (it == 0.0) "Auto" else "±${it.toInt()} mV", fontSize = 11.sp) })
            }
        }

        // The "on" count is derived as total contact observations minus the contact-off ones.
        EcgText(
            "Contact observations: ${current.contactObservations - current.contactOff} on / ${current.contactOff} off. " +
                "Unknown-contact samples: ${current.unknownContactSamples}.",
            fontSize = 12.sp,
        )
        EcgText(
            "Missing values: ${current.missing} · display gaps: ${current.gaps} · sequence discontinuities: ${current.sequenceGaps} · packet timestamp variations: ${current.packetTimestampJitter}",
            fontSize = 12.sp,
        )
        // A zero thresholdSamples count is treated as thresholds absent, so no saturation ratio is
        // shown.
        if (current.thresholdSamples == 0) {
            EcgText("SDK saturation thresholds were not recorded; saturation cannot be assessed from this file.", fontSize = 12.sp)
        } else {
            EcgText("Outside SDK thresholds: ${current.saturated} of ${current.thresholdSamples} checked samples.", fontSize = 12.sp)
        }
        EcgText(
            "Contact detection alone does not establish signal quality. Noise and baseline movement can remain. A readable processed trace is not a validated diagnostic ECG.",
            fontSize = 11.sp,
            color = Color(0xFF795C31),
        )
    }
}

/** Patient-facing single-lead ECG view with a localized recording summary. */
@Composable
private fun PatientEcgPanel(source: File, language: AppLanguage) {
    var recording by remember(source.path) { mutableStateOf<EcgSignal?>(null) }
    var values by remember(source.path) { mutableStateOf<DoubleArray?>(null) }
    var readFailed by remember(source.path) { mutableStateOf(false) }
    var span by rememberSaveable(source.path) { mutableDoubleStateOf(5.0) }
    var start by rememberSaveable(source.path) { mutableDoubleStateOf(0.0) }
    // Cancellation is rethrown so that leaving the screen mid-load does not mark the read as
    // failed. Any other exception only sets readFailed, which shows a generic message.
    LaunchedEffect(source.path) {
        try {
            val loaded = withContext(Dispatchers.IO) { readEcgWithDisplay(source) }
            recording = loaded.first
            values = loaded.second
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { readFailed = true }
    }
    val signal = recording
    val waveform = values
    // Either value being missing means loading is still in progress, unless readFailed is set.
    if (signal == null || waveform == null) {
        if (readFailed) EcgText(language.text("ECG could not be opened.", "تعذر فتح التخطيط.", "باز کردن نوار ممکن نشد."))
        else LinearProgressIndicator(Modifier.fillMaxWidth())
        return
    }
    val maxStart = max(0.0, signal.durationSeconds - span)
    val safeStart = start.coerceIn(0.0, maxStart)
    EcgText(language.text("Single-lead ECG · horizontal: seconds · vertical: mV", "تخطيط أحادي الاشتقاق · الأفقي: ثوانٍ · العمودي: mV", "نوار قلب تک‌لید · محور افقی: ثانیه · محور عمودی: میلی‌ولت"))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf(2.0, 5.0, 10.0).forEach { seconds ->
            FilterChip(span == seconds, onClick = { span = seconds },
                label = { EcgText(language.text("${seconds.toInt()} s", "${seconds.toInt()} ث", "${seconds.toInt()} ثانیه")) })
        }
    }
    // The time axis always runs left to right, also for right-to-left languages.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Gain 0.0 fixes the patient chart to automatic scaling; this view offers no gain choice.
        EcgChart(signal, waveform, safeStart, span, 0.0, Modifier.fillMaxWidth().height(220.dp), language)
        // The slider is inside the left-to-right block too, so moving it right moves later in
        // time, matching the chart.
        Slider(safeStart.toFloat(), { start = it.toDouble() }, enabled = maxStart > 0.0,
            valueRange = 0f..max(maxStart, 0.001).toFloat())
    }
    EcgText(language.text("Recording summary", "ملخص التسجيل", "خلاصهٔ ثبت"), fontSize = 16.sp)
    EcgText(language.text("Recorded duration: ${format(signal.durationSeconds)} s",
        "مدة التسجيل: ${format(signal.durationSeconds)} ث", "مدت ثبت: ${format(signal.durationSeconds)} ثانیه"))
    // The summary picks one of three messages. A recording counts as clean only if it is at least
    // 29 s long with no contact-off observations and no sequence discontinuities; anything else
    // gets the repeat advice. A clean recording gets the no-interruption text only if it also has
    // contact observations, at least one finite waveform value and no samples outside the
    // thresholds. Otherwise it gets the could-not-confirm text.
    val clean = signal.durationSeconds >= 29.0 && signal.contactOff <= 0 && signal.sequenceGaps <= 0
    val healthSummary = if (!clean) {
        language.text("The recording was short or had interruptions. Repeat it for a clearer trace.",
            "كان التسجيل قصيراً أو متقطعاً. أعد القياس للحصول على مخطط أوضح.",
            "ثبت کوتاه بوده یا وقفه داشته. برای گرفتن موج خواناتر، دوباره اندازه‌گیری کنید.")
    } else if (signal.contactObservations != 0 && waveform.any { it.isFinite() } && signal.saturated <= 0) {
        language.text("No contact interruptions detected. Waveform quality and rhythm still need review.",
            "لم يُرصد انقطاع في التلامس. تحتاج جودة الموجة والنظم إلى مراجعة.",
            "قطع تماس گزارش نشد. کیفیت موج و ریتم هنوز نیاز به بررسی دارند.")
    } else {
        language.text("Recording quality could not be confirmed.",
            "تعذر تأكيد جودة التسجيل.",
            "کیفیت این ثبت تأیید نشد.")
    }
    EcgText(healthSummary)
}

/**
 * Draws one window of y over the signal's time axis. y must be index-aligned with signal.seconds,
 * breakBefore and contact, since the same index reads all of them. A gain above 0 fixes the range
 * to mean ± gain; a gain of 0 scales to the visible data.
 */
@Composable
private fun EcgChart(
    signal: EcgSignal,
    y: DoubleArray,
    start: Double,
    span: Double,
    gain: Double,
    modifier: Modifier,
    language: AppLanguage = AppLanguage.EN,
) {
    // Scans every sample and keeps those with seconds in start..start+span, both ends inclusive.
    // The result is cached until the signal, values or window change.
    val visibleIndices = remember(signal, y, start, span) {
        signal.seconds.indices.filter { signal.seconds[it] in start..(start + span) }
    }
    // Non-finite values are gaps, so they are left out of the scale, the mean and the clip count.
    val finiteValues = visibleIndices.map { y[it] }.filter { it.isFinite() }
    if (finiteValues.isEmpty()) {
        EcgText(language.text("No ECG samples in this window.", "لا توجد عينات في هذه الفترة.", "در این بازه نمونهٔ نوار قلبی وجود ندارد."), color = Color(0xFF8A493C))
        return
    }
    val mean = finiteValues.average()
    // Fixed gain example: a mean of 0.2 and a gain of 1 give a range of -0.8..1.2 with no padding.
    val baseLow = if (gain > 0.0) mean - gain else finiteValues.minOrNull()!!
    val baseHigh = if (gain > 0.0) mean + gain else finiteValues.maxOrNull()!!
    // Auto mode adds 8% of the data range to each side, at least 0.01. For example, min -0.5 and
    // max 1.5 give a pad of 0.16 and a range of -0.66..1.66. The 0.01 floor keeps high above low
    // for a flat trace, so valueToY never divides by zero.
    val autoPad = if (gain > 0.0) 0.0 else max((baseHigh - baseLow) * 0.08, 0.01)
    val low = baseLow - autoPad
    val high = baseHigh + autoPad
    // Only fixed gain can clip, since the auto range always encloses the data. Clipped samples are
    // still drawn, pinned to the edge by coerceIn.
    val clipped = finiteValues.count { it < low || it > high }
    if (clipped > 0) {
        EcgText("$clipped displayed samples exceed this vertical range. Select Auto to see the full range.", fontSize = 11.sp, color = Color(0xFFAC2639))
    }
    Canvas(modifier = modifier) {
        // The margins leave 55 dp on the left for value labels and 30 dp at the bottom for time
        // labels.
        val left = 55.dp.toPx()
        val right = size.width - 8.dp.toPx()
        val top = 15.dp.toPx()
        val bottom = size.height - 30.dp.toPx()
        val width = right - left
        val height = bottom - top

        drawRect(Color(0xFFFFFAFA))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.rgb(85, 65, 73)
            textSize = 10.sp.toPx()
        }
        // 25 vertical lines divide the span. With a 5 s span each step is 0.2 s, and every fifth
        // line, one per second, is darker.
        for (small in 0..25) {
            val x = left + width * small / 25f
            drawLine(if (small % 5 == 0) Color(0xFFE2AFB8) else Color(0xFFF2DDE1), Offset(x, top), Offset(x, bottom), strokeWidth = 1f)
        }
        // The plot height is split into 10 horizontal divisions, with every second line darker.
        // The spacing follows the vertical range, not a fixed mV step.
        for (small in 0..10) {
            val yy = top + height * small / 10f
            drawLine(if (small % 2 == 0) Color(0xFFE2AFB8) else Color(0xFFF2DDE1), Offset(left, yy), Offset(right, yy), strokeWidth = 1f)
        }
        // Six time labels sit at fifths of the span, shifted left 9 dp toward their gridline; five
        // value labels run from low to high.
        for (index in 0..5) {
            val seconds = start + span * index / 5.0
            drawContext.canvas.nativeCanvas.drawText(format(seconds), timeToX(left, start, span, width, seconds) - 9.dp.toPx(), size.height - 8.dp.toPx(), paint)
        }
        for (index in 0..4) {
            val value = low + (high - low) * index / 4.0
            drawContext.canvas.nativeCanvas.drawText(format(value), 2.dp.toPx(), valueToY(bottom, low, high, height, value) + 4.dp.toPx(), paint)
        }

        // previous holds the last finite index, or -1 after a gap. A segment is drawn only between
        // two finite neighbours when the current sample has no breakBefore.
        var previous = -1
        visibleIndices.forEach { index ->
            if (!y[index].isFinite()) {
                previous = -1
                return@forEach
            }
            if (previous >= 0 && !signal.breakBefore[index] && y[previous].isFinite()) {
                // Segment colour follows the sign of the current sample's contact value: positive,
                // negative and zero each get their own colour.
                val color = when {
                    signal.contact[index] > 0 -> Color(0xFFBC3046)
                    signal.contact[index] < 0 -> Color(0xFF9B7534)
                    else -> Color(0xFF155A61)
                }
                drawLine(
                    color,
                    Offset(timeToX(left, start, span, width, signal.seconds[previous]), valueToY(bottom, low, high, height, y[previous].coerceIn(low, high))),
                    Offset(timeToX(left, start, span, width, signal.seconds[index]), valueToY(bottom, low, high, height, y[index].coerceIn(low, high))),
                    strokeWidth = 1.2.dp.toPx(),
                )
            }
            previous = index
        }
    }
}

/**
 * Linear map: start goes to left, and start + span goes to left + width.
 */
private fun timeToX(left: Float, start: Double, span: Double, width: Float, seconds: Double) =
    ((seconds - start) / span * width).toFloat() + left

/**
 * low maps to bottom and high to bottom - height; the subtraction is needed because screen y grows
 * downward.
 */
private fun valueToY(bottom: Float, low: Double, high: Double, height: Float, value: Double) =
    bottom - ((value - low) / (high - low) * height).toFloat()

/**
 * Always two decimals with a dot, whatever the device locale, so 2.5 becomes "2.50".
 */
private fun format(value: Double) = String.format(Locale.US, "%.2f", value)

/**
 * Line height is 1.35 times the font size, so 12 sp text gets 16.2 sp lines.
 */
@Composable
private fun EcgText(text: String, fontSize: TextUnit = 14.sp, color: Color = Color.Unspecified) {
    Text(text, color = color, fontSize = fontSize, lineHeight = fontSize * 1.35)
}
