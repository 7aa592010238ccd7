/*
 * Runs the symptom-triage chat screen. One composable reads the conversation, connectivity,
 * sign-in and per-turn state from the view model and stacks banners, a scrolling message list,
 * quick-reply chips and an input row. Typed text, tapped chips and speech results all pass through
 * the local sendText helper, which trims the text, drops it if blank, refuses while a turn is in
 * flight, forwards it to the view model and clears the draft. The view model owns every piece of
 * state except the draft text and the list scroll position, so the screen changes only when
 * Compose recomposes after those view-model fields change. ChatBubble draws a single message and
 * is used both for the fixed welcome line and for each conversation entry.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.model.TriageConnectivityState
import ai.biosphere.health.model.TriageMessage
import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.ui.theme.biosphereBackground
import ai.biosphere.health.ui.theme.biosphereBlue
import ai.biosphere.health.ui.theme.biosphereMuted
import ai.biosphere.health.ui.theme.biosphereRed
import ai.biosphere.health.viewmodel.HealthAppViewModel
import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

/**
 * Navigation is left to the caller. onBack is wired to the top-bar arrow, and onOpenClinic is only
 * reachable from the sign-in card shown to unauthenticated users.
 */
@Composable
fun TriageChatScreen(
    viewModel: HealthAppViewModel,
    languageController: LanguageController,
    onBack: () -> Unit,
    onOpenClinic: () -> Unit,
) {
    val strings = languageController.strings
    val isArabic = languageController.language == AppLanguage.AR
    // The draft survives recomposition through remember, but it lives in composition only, so it
    // is lost when the screen leaves composition. It is cleared only after a successful send.
    var input by remember { mutableStateOf("") }
    // Shared by the LazyColumn and the auto-scroll effect below, so the effect can drive the
    // list's scroll position.
    val listState = rememberLazyListState()
    // The messages are read from the view model on every recomposition. The screen never mutates
    // this list; new entries appear only through sendTriageMessage.
    val messages = viewModel.triageMessages
    val clinicState = viewModel.clinicState

    // Single entry point for text, chips and voice. Input "  fever " becomes "fever" and is sent,
    // while "   " is ignored. While triageBusy is true the call does nothing and the draft is
    // kept, so a second turn cannot start before the first returns.
    fun sendText(raw: String) {
        val clean = raw.trim()
        if (clean.isNotBlank() && !viewModel.triageBusy) {
            viewModel.sendTriageMessage(clean)
            input = ""
        }
    }

    // Launches the system speech recognizer and handles the result in this callback. Cancelled or
    // failed recognition (any result code other than RESULT_OK) is ignored.
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the first candidate of EXTRA_RESULTS is used. A missing intent, a missing extra
            // or an empty list all collapse to null through the safe calls.
            val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.trim()
            // Recognized speech is sent straight away instead of being placed in the text field,
            // so the user cannot edit it first. It still passes the busy check in sendText.
            if (!spoken.isNullOrBlank()) sendText(spoken)
        }
    }

    // Keyed on both message count and busy flag, so the effect restarts when a message arrives and
    // also when the typing indicator appears or disappears.
    LaunchedEffect(messages.size, viewModel.triageBusy) {
        // The list holds the welcome bubble at index 0, then the messages, then an optional
        // indicator row, so this is the index of the last item. For example, with 3 messages and
        // busy true, items 0 to 4 exist and the target is 4. With 3 messages and busy false, the
        // target is 3.
        val last = messages.size + if (viewModel.triageBusy) 1 else 0
        // Index 0 is skipped because the list already starts there. runCatching keeps a scroll
        // failure, or an interruption when the keys change mid-animation, from escaping the
        // effect.
        if (last > 0) runCatching { listState.animateScrollToItem(last) }
    }

    // Opening symptoms until the user has sent a message, follow-up answers afterwards.
    val quickReplies = if (messages.none { it.mine }) {
        // The chip labels are the literal text sent as the user's message, so each set is written
        // in the language it is shown in.
        if (isArabic) listOf("ألم في الصدر", "ضيق التنفس", "دوخة", "حمى", "ألم في البطن", "صداع")
        else listOf("Chest pain", "Shortness of breath", "Dizziness", "Fever", "Abdominal pain", "Headache")
    } else {
        // Follow-up answers for yes/no and duration questions. The whole set is swapped in once
        // any message has mine set to true.
        if (isArabic) listOf("نعم", "لا", "غير متأكد", "بدأ اليوم", "منذ 1–3 أيام", "أكثر من أسبوع")
        else listOf("Yes", "No", "Not sure", "Started today", "1–3 days", "More than a week")
    }

    // Provides the controller's layout direction to everything below, so Row arrangements Start
    // and End, and the bubble alignment, mirror for right-to-left languages.
    CompositionLocalProvider(LocalLayoutDirection provides languageController.layoutDirection) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            Text(strings.triageTitle, fontWeight = FontWeight.Bold)
                            // The subtitle appears only when the view model holds a non-blank
                            // session id. Null and empty ids are treated the same.
                            if (!viewModel.triageSessionId.isNullOrBlank()) {
                                Text(
                                    languageController.language.text("Active assessment", "تقييم نشط", "ارزیابی فعال"),
                                    color = biosphereMuted,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = strings.back) }
                    },
                    actions = {
                        IconButton(onClick = { viewModel.newTriageAssessment() }) {
                            // Starts a fresh assessment through the view model. The screen does
                            // not clear its draft input here.
                            Icon(Icons.Default.Refresh, contentDescription = languageController.language.text("New assessment", "تقييم جديد", "ارزیابی تازه"))
                        }
                        TextButton(onClick = { languageController.toggle() }) {
                            // The label names the language the tap switches to. Any language other
                            // than EN shows "EN".
                            Text(if (languageController.language == AppLanguage.EN) "AR" else "EN")
                        }
                    },
                )
            },
            containerColor = biosphereBackground,
        ) { padding ->
            Column(modifier = Modifier.padding(padding).fillMaxSize()) {
                // The severe-symptom warning is rendered unconditionally, above every other state,
                // so it stays visible whatever the connectivity or sign-in status.
                Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFFFFF1F2)) {
                    Text(strings.severeWarning, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = biosphereRed, style = MaterialTheme.typography.bodySmall)
                }

                // Exactly one connectivity presentation is shown. CHECKING shows an indeterminate
                // bar, READY shows a confirmation strip, DEGRADED shows a warning with a retry,
                // and UNKNOWN shows nothing.
                when (viewModel.triageConnectivity) {
                    TriageConnectivityState.CHECKING -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    TriageConnectivityState.READY -> {
                        Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFFEAF8F1)) {
                            Text(
                                languageController.language.text("Connected to BioSphere Clinical Triage", "متصل بمحرك الفرز السريري في BioSphere", "متصل به سرویس تریاژ BioSphere"),
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                color = Color(0xFF166534),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    TriageConnectivityState.DEGRADED -> {
                        Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFFFFF7ED)) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Text(
                                    languageController.language.text("Triage service could not be verified", "تعذر التحقق من خدمة الفرز", "تأیید دسترسی به سرویس تریاژ ممکن نشد"),
                                    color = Color(0xFF9A3412),
                                    style = MaterialTheme.typography.labelMedium,
                                )
                                // Retry only asks the view model to re-check. The when block
                                // updates once triageConnectivity changes, for example to
                                // CHECKING.
                                TextButton(onClick = { viewModel.refreshTriageConnectivity() }) {
                                    Text(languageController.language.text("Retry", "إعادة المحاولة", "تلاش دوباره"))
                                }
                            }
                        }
                    }
                    TriageConnectivityState.UNKNOWN -> Unit
                }

                // When signed out, this card is the only route to sign-in. The input row, mic and
                // chips below are disabled or hidden by the same flag.
                if (!viewModel.platformAuthenticated) {
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        shape = RoundedCornerShape(18.dp),
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                languageController.language.text("Sign in to start AI triage", "سجّل الدخول لبدء الفرز الذكي", "برای شروع تریاژ هوشمند وارد شوید"),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                if (isArabic) {
                                    "يستخدم الفرز الذكي جلسة المريض الآمنة في BioSphere. لن يتم استخدام بياناتك الصحية الإضافية إلا وفق صلاحياتك الحالية."
                                } else {
                                    "AI triage uses your secure BioSphere patient session. Additional health context is used only according to your existing permissions."
                                },
                                color = biosphereMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.height(12.dp))
                            Button(onClick = onOpenClinic, modifier = Modifier.fillMaxWidth()) {
                                Text(languageController.language.text("Go to Sign In", "الذهاب إلى تسجيل الدخول", "رفتن به صفحه\u0654 ورود"))
                            }
                        }
                    }
                }

                // The comparison ignores case, so "Emergency" and "URGENT" both match. Null or any
                // other value shows no escalation banner.
                val urgency = viewModel.triageTurnState.urgency?.lowercase()
                // Emergency and urgent share one layout and differ only in background colour,
                // title and title colour, chosen by the repeated urgency checks inside.
                if (urgency == "emergency" || urgency == "urgent") {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = if (urgency == "emergency") Color(0xFFFFE4E6) else Color(0xFFFFF7ED),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(
                                if (urgency == "emergency") languageController.language.text("Emergency escalation", "حالة طارئة", "وضعیت اورژانسی") else languageController.language.text("Urgent assessment", "تقييم عاجل", "ارزیابی فوری"),
                                color = if (urgency == "emergency") biosphereRed else Color(0xFF9A3412),
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                if (isArabic) {
                                    "اتبع تعليمات الأمان في المحادثة ولا تؤخر طلب الرعاية."
                                } else {
                                    "Follow the safety instructions in the conversation and do not delay care."
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                // Values outside 1..100, including 0, negatives and null, hide the whole progress
                // block instead of showing an empty or overflowing bar.
                viewModel.triageTurnState.progressPercent?.takeIf { it in 1..100 }?.let { percent ->
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(
                                languageController.language.text("Assessment progress", "تقدم التقييم", "پیشرفت ارزیابی"),
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Text("$percent%", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                        }
                        Spacer(Modifier.height(5.dp))
                        // The indicator takes a fraction, so 45 becomes 0.45. Because takeIf
                        // already limits percent to 1..100, the fraction stays between 0.01 and
                        // 1.0.
                        LinearProgressIndicator(progress = { percent.coerceIn(0, 100) / 100f }, modifier = Modifier.fillMaxWidth())
                    }
                }

                // Only shows a notice here. Nothing on this screen hides or changes the messages
                // when review is required.
                if (viewModel.triageTurnState.clinicianReviewRequired) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFFFF7ED),
                    ) {
                        Text(
                            if (isArabic) {
                                "هذه الحالة تحتاج إلى مراجعة سريرية قبل عرض النتيجة النهائية."
                            } else {
                                "This case requires clinician review before a final result is shown."
                            },
                            modifier = Modifier.padding(12.dp),
                            color = Color(0xFF9A3412),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // The error text is shown as given by the view model. It stays until Dismiss calls
                // clearTriageError, and a later error replaces it.
                viewModel.triageError?.let { error ->
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFFFF1F2),
                    ) {
                        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(error, modifier = Modifier.weight(1f), color = biosphereRed, style = MaterialTheme.typography.bodySmall)
                            TextButton(onClick = { viewModel.clearTriageError() }) {
                                Text(languageController.language.text("Dismiss", "إغلاق", "بستن"))
                            }
                        }
                    }
                }

                // weight(1f) makes the list take all height left over by the banners above and the
                // input area below, so it shrinks as banners appear.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    // The welcome bubble is built on every recomposition and never stored in
                    // messages. That keeps messages.none { it.mine } and the scroll index
                    // arithmetic counting only real conversation entries.
                    item { ChatBubble(TriageMessage(strings.triageWelcome, false)) }
                    items(messages) { message -> ChatBubble(message) }
                    // The typing indicator is a list item, not an overlay, which is why the
                    // auto-scroll target adds one while busy.
                    if (viewModel.triageBusy) {
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                Surface(
                                    shape = RoundedCornerShape(16.dp),
                                    color = Color.White,
                                    shadowElevation = 1.dp,
                                ) {
                                    Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            languageController.language.text(
                                                "Assessing your information…",
                                                "جارٍ تقييم المعلومات...",
                                                "در حال بررسی اطلاعات شما…",
                                            ),
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // The chips are hidden rather than disabled while busy, so the area above the
                // input row collapses during a turn.
                if (viewModel.platformAuthenticated && !viewModel.triageBusy) {
                    Text(
                        languageController.language.text("Quick answers", "إجابات سريعة", "پاسخ\u200cهای سریع"),
                        modifier = Modifier.padding(horizontal = 14.dp),
                        color = biosphereMuted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // Tapping a chip sends its label immediately through sendText, and the
                        // current typed draft is cleared on success.
                        items(quickReplies) { label ->
                            AssistChip(
                                onClick = { sendText(label) },
                                label = { Text(label) },
                            )
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The mic shares the enabled rule of the text field, so voice input cannot
                    // start while signed out or while a turn is running.
                    IconButton(
                        onClick = {
                            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                // Requests recognition in the app's current language, using BCP 47
                                // tags, so the result text matches the conversation language.
                                putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageController.language.text("en-US", "ar-SA", "fa-IR"))
                                putExtra(RecognizerIntent.EXTRA_PROMPT, strings.speak)
                            }
                            voiceLauncher.launch(intent)
                        },
                        enabled = viewModel.platformAuthenticated && !viewModel.triageBusy,
                    ) {
                        // The tint tracks only sign-in, so while busy the icon stays blue even
                        // though the button is disabled.
                        Icon(
                            Icons.Default.Mic,
                            contentDescription = strings.speak,
                            tint = if (viewModel.platformAuthenticated) biosphereBlue else biosphereMuted,
                        )
                    }
                    // Up to four visible lines, then it scrolls internally. Editing is blocked
                    // while busy, and the draft from before the turn stays in place.
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.weight(1f),
                        enabled = viewModel.platformAuthenticated && !viewModel.triageBusy,
                        shape = RoundedCornerShape(18.dp),
                        placeholder = { Text(strings.typeMessage) },
                        maxLines = 4,
                    )
                    Spacer(Modifier.width(6.dp))
                    // The send button has no enabled flag of its own. Whether a tap does anything
                    // depends entirely on the checks inside sendText, and the container colour
                    // only reflects the sign-in state.
                    FloatingActionButton(
                        onClick = { sendText(input) },
                        shape = CircleShape,
                        containerColor = if (viewModel.platformAuthenticated) biosphereBlue else Color.LightGray,
                        contentColor = Color.White,
                    ) {
                        Icon(Icons.Default.Send, contentDescription = strings.send)
                    }
                }
                // This disclaimer stays under the input row in every state, including when signed
                // out.
                Text(
                    if (isArabic) {
                        "BioSphere يقدم دعماً للقرار ولا يؤكد التشخيص. القرار الطبي النهائي للطبيب."
                    } else {
                        "BioSphere provides decision support and does not confirm a diagnosis. Final clinical decisions remain with a clinician."
                    },
                    modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 8.dp),
                    color = biosphereMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Draws one message. The user's own messages (mine true) are aligned to the end in blue with white
 * text and no shadow, and the rest are aligned to the start on white with a small shadow.
 */
@Composable
private fun ChatBubble(message: TriageMessage) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The bubble always takes 84% of the row width whatever the text length, so short replies
        // still draw a wide bubble. The remaining 16% is the gap on the opposite side.
        Surface(
            modifier = Modifier.fillMaxWidth(0.84f),
            shape = RoundedCornerShape(16.dp),
            color = if (message.mine) biosphereBlue else Color.White,
            contentColor = if (message.mine) Color.White else MaterialTheme.colorScheme.onSurface,
            tonalElevation = 0.dp,
            shadowElevation = if (message.mine) 0.dp else 1.dp,
        ) {
            Text(message.text, modifier = Modifier.padding(12.dp))
        }
    }
}
