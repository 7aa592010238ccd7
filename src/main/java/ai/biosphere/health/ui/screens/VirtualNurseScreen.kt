/*
 * Renders a voice-driven triage screen: the user speaks or taps a preset phrase, the text goes to
 * the view model's triage conversation, and the latest non-user reply is shown and read aloud by
 * an Android TextToSpeech engine. Speech input goes through the system recognizer activity and
 * comes back through an activity-result launcher. Four pieces of remembered state (ttsReady,
 * speakerOn, active, speaking) tie the parts together: the speak effect only runs when the engine
 * is ready, the speaker is on and the session is active, and speaking drives both the status label
 * and the avatar's pulse speed. The chosen language picks the strings, the recognizer locale, the
 * TTS locale and the layout direction.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.ui.theme.biosphereBlue
import ai.biosphere.health.ui.theme.biosphereMuted
import ai.biosphere.health.viewmodel.HealthAppViewModel
import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Stateless apart from the TTS engine and UI flags it remembers; all conversation data is read
 * from viewModel, and navigation is left to the three callbacks.
 */
@Composable
fun VirtualNurseScreen(
    viewModel: HealthAppViewModel,
    languageController: LanguageController,
    onBack: () -> Unit,
    onOpenClinic: () -> Unit,
    onEmergency: () -> Unit,
) {
    val context = LocalContext.current
    val ar = languageController.language == AppLanguage.AR
    val authenticated = viewModel.platformAuthenticated
    // Picks the newest message not sent by the user, or null when the assistant has not replied
    // yet. Both the speak effect and the transcript card key off this value.
    val lastAssistant = viewModel.triageMessages.lastOrNull { !it.mine }?.text

    var ttsReady by remember { mutableStateOf(false) }
    var speakerOn by remember { mutableStateOf(true) }
    // Set to true only by a user action (voice result, quick phrase, or mic tap while signed in)
    // and back to false by End. Until then replies are shown but never spoken.
    var active by remember { mutableStateOf(false) }
    var speaking by remember { mutableStateOf(false) }

    // Created once per time this screen enters composition. The init callback runs asynchronously,
    // so ttsReady stays false until the engine reports SUCCESS. Any other status leaves it false
    // and speech is silently skipped.
    val tts = remember {
        TextToSpeech(context) { status -> ttsReady = status == TextToSpeech.SUCCESS }
    }
    // Releases the engine when the screen leaves composition, including after End calls onBack.
    DisposableEffect(tts) { onDispose { tts.shutdown() } }
    // The locale can only be set after initialisation, so this waits for ttsReady. Keying on ar
    // re-applies the locale whenever the language is toggled.
    LaunchedEffect(ttsReady, ar) {
        if (ttsReady) tts.language = if (ar) Locale("ar", "SA") else Locale.US
    }
    // Restarts whenever any key changes, so turning the speaker back on, or a false-to-true change
    // of active, speaks the currently shown reply again. QUEUE_FLUSH then makes a newer reply
    // replace it rather than queue behind it.
    LaunchedEffect(lastAssistant, speakerOn, ttsReady, active) {
        val text = lastAssistant ?: return@LaunchedEffect
        if (active && speakerOn && ttsReady) {
            speaking = true
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "biosphere_nurse")
            // Approximates speech length from text length, 45 ms per character, clamped to 0.9–7
            // s, because speak() returns at once. A 40-character reply gives 1800 ms, a
            // 10-character one rises to 900 ms, and a 200-character one is capped at 7000 ms. The
            // "speaking" label and the faster pulse follow this estimate, not the engine's real
            // progress.
            // Turning the speaker off cancels this effect mid-delay; the finally still ends speaking.
            try { delay((text.length * 45L).coerceIn(900L, 7000L)) } finally { speaking = false }
        }
    }

    // Handles only RESULT_OK. A cancelled or failed recognition changes nothing.
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Takes the first recognizer candidate and trims it. A missing extra or empty list
            // gives null, which the blank check below filters out.
            val recognized = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.trim()
            if (!recognized.isNullOrBlank()) {
                // Marks the session active before sending, so the reply that comes back passes the
                // speak effect's active check.
                active = true
                viewModel.sendTriageMessage(recognized)
            }
        }
    }

    // Signed-out users cannot start recognition. The mic button also checks authenticated, but
    // this guard alone stops the launch.
    fun listen() {
        if (!authenticated) return
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // The recognizer language follows the app language, matching the ar-SA or en-US locale
            // given to TTS.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (ar) "ar-SA" else "en-US")
            putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                if (ar) "تحدث مع الممرضة الافتراضية" else "Speak to the virtual nurse",
            )
        }
        voiceLauncher.launch(intent)
    }

    val pulse = rememberInfiniteTransition("nursePulse")
    // Oscillates between 1 and the target and back, because of Reverse. Speaking uses 1.08 over
    // 450 ms per half-cycle. A busy view model uses 1.08 at the slower 900 ms. Otherwise the pulse
    // is 1.02 at 900 ms.
    val scale by pulse.animateFloat(
        initialValue = 1f,
        targetValue = if (speaking || viewModel.triageBusy) 1.08f else 1.02f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (speaking) 450 else 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "avatarScale",
    )
    // Preset symptom phrases are sent to the view model exactly as displayed, so the Arabic list
    // is what goes to triage in Arabic mode.
    val quick = if (ar) {
        listOf("أشعر بألم", "أشعر بدوخة", "لدي ضيق في التنفس", "لدي حمى")
    } else {
        listOf("I have pain", "I feel dizzy", "I am short of breath", "I have a fever")
    }

    // Layout direction comes from the language controller rather than the device locale, so the
    // whole screen, including the auto-mirrored back arrow, flips with the in-app toggle.
    CompositionLocalProvider(LocalLayoutDirection provides languageController.layoutDirection) {
        Scaffold(
            containerColor = Color(0xFF07111F),
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            if (ar) "الممرضة الافتراضية" else "Virtual Nurse",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    },
                    navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                    actions = { TextButton(languageController::toggle) { Text(if (ar) "EN" else "AR") } },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF07111F)),
                )
            },
        ) { inner ->
            Column(
                modifier = Modifier.padding(inner).fillMaxSize().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Spacer(Modifier.height(12.dp))
                // Only the outer translucent ring carries the pulse scale. The inner 150 dp disc
                // and icon are drawn inside it and scale with it as one unit.
                Box(
                    modifier = Modifier
                        .size(188.dp)
                        .scale(scale)
                        .background(
                            Color(0xFF0EA5A4).copy(alpha = .18f),
                            shape = CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size(150.dp)
                            .background(Color(0xFF0EA5A4), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Default.MedicalServices,
                            null,
                            modifier = Modifier.size(74.dp),
                            tint = Color.White,
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                // The first matching branch wins, so busy outranks speaking, which outranks
                // active. For example, if a reply is still being estimated as spoken while a new
                // message is being processed, the label shows the reviewing text.
                Text(
                    text = when {
                        viewModel.triageBusy -> if (ar) "تقوم الممرضة بتحليل إجابتك…" else "Nurse is reviewing your answer…"
                        speaking -> if (ar) "الممرضة تتحدث…" else "Nurse is speaking…"
                        active -> if (ar) "أنا أستمع إليك" else "I'm listening"
                        else -> if (ar) "جاهزة لبدء المحادثة" else "Ready to begin"
                    },
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(12.dp))
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White.copy(alpha = .08f)) {
                    // Shows a fixed greeting until the first assistant reply exists. The greeting
                    // is never passed to TTS, because the speak effect returns early on a null
                    // lastAssistant.
                    Text(
                        lastAssistant ?: if (ar) "مرحباً. يمكنني مساعدتك في جمع الأعراض وإرشادك خلال الفرز الصحي. اضغط على الميكروفون وابدأ بالتحدث." else "Hello. I can help collect your symptoms and guide you through the health triage. Tap the microphone and start speaking.",
                        modifier = Modifier.padding(16.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                }
                // Signed-out users see a sign-in button that routes through onOpenClinic instead
                // of the quick phrases. The mic button is still drawn, but listen() ignores it.
                if (!authenticated) {
                    Spacer(Modifier.height(14.dp))
                    Button(onClick = onOpenClinic, modifier = Modifier.fillMaxWidth()) {
                        Text(if (ar) "تسجيل الدخول إلى BioSphere" else "Sign in to BioSphere")
                    }
                } else {
                    Spacer(Modifier.height(12.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 4.dp)) {
                        // Like a voice result, each quick phrase sets active first so its reply
                        // will be spoken.
                        items(quick) { text -> Button(onClick = { active = true; viewModel.sendTriageMessage(text) }) { Text(text) } }
                    }
                }
                // Compares case-insensitively, so "Urgent" or "EMERGENCY" also reveal the button.
                // A null urgency or any other value hides it.
                val urgency = viewModel.triageTurnState.urgency?.lowercase()
                if (urgency == "emergency" || urgency == "urgent") {
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = onEmergency, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))) {
                        Icon(Icons.Default.Emergency, null)
                        Spacer(Modifier.width(8.dp))
                        Text(if (ar) "فتح المساعدة الطارئة" else "Open Emergency Help")
                    }
                }
                // Takes all leftover vertical space, pinning the control row and disclaimer to the
                // bottom of the column.
                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Stopping the engine cuts off current audio at once. The speakerOn change
                    // also restarts the speak effect, whose finally clears speaking. Switching
                    // back on re-speaks the last reply if the session is active.
                    NurseControl(if (speakerOn) Icons.Default.VolumeUp else Icons.Default.VolumeOff, if (ar) "الصوت" else "Speaker") {
                        speakerOn = !speakerOn
                        if (!speakerOn) tts.stop()
                    }
                    // Marks the session active only when signed in, then calls listen(), which
                    // does nothing when signed out.
                    FloatingActionButton(onClick = { if (authenticated) active = true; listen() }, modifier = Modifier.size(72.dp), containerColor = biosphereBlue, contentColor = Color.White) {
                        Icon(Icons.Default.Mic, null)
                    }
                    // Silences speech and ends the session before leaving. The engine itself is
                    // shut down by the DisposableEffect once the screen is removed.
                    NurseControl(Icons.Default.CallEnd, if (ar) "إنهاء" else "End") {
                        tts.stop()
                        active = false
                        onBack()
                    }
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    text = if (ar) "واجهة صوتية لمحرك الفرز السريري في BioSphere مع شخصية افتراضية متحركة. ليست مكالمة فيديو مع إنسان." else "Voice interface to BioSphere's clinically governed triage engine with an animated virtual avatar. This is not a human video call.",
                    color = biosphereMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Draws a round translucent icon button with a small caption under it. Both side controls in the
 * bottom row use it, and the icon gets no content description, so the caption is the only text
 * shown.
 */
@Composable
private fun NurseControl(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        FilledIconButton(
            onClick = onClick,
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.White.copy(alpha = .12f), contentColor = Color.White),
        ) { Icon(icon, null) }
        Text(label, color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}
