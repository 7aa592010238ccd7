/*
 * Renders an emergency help screen whose text is in Arabic or English depending on the language
 * controller. Taps hand off to outside apps or to callbacks: the dialer, a maps search for
 * hospitals, a share sheet carrying a plain-text medical summary, or the caller's triage and
 * doctor callbacks. The medical summary is built from GeneralInfo and VitalSigns, and empty or
 * zero fields are left out. The dialer and maps launches swallow any failure, so a tap with no
 * matching app does nothing.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.model.GeneralInfo
import ai.biosphere.health.model.VitalSigns
import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.ui.theme.biosphereBackground
import ai.biosphere.health.ui.theme.biosphereMuted
import ai.biosphere.health.ui.theme.biosphereRed
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmergencyScreen(
    generalInfo: GeneralInfo,
    vitals: VitalSigns,
    languageController: LanguageController,
    onBack: () -> Unit,
    onTriage: () -> Unit,
    onDoctor: () -> Unit
) {
    val context = LocalContext.current
    // Only AppLanguage.AR selects Arabic; every other language value falls through to the English
    // strings below.
    val isArabic = languageController.language == AppLanguage.AR

    val title = if (isArabic) "مساعدة طارئة" else "Emergency Help"
    val disclaimer = if (isArabic) {
        "إذا كنت في خطر فوري أو لديك ألم شديد في الصدر أو صعوبة شديدة في التنفس أو فقدان وعي أو علامات سكتة دماغية، اتصل بخدمات الطوارئ المحلية الآن."
    } else {
        "If you are in immediate danger, have severe chest pain, severe breathing difficulty, loss of consciousness, or stroke signs, contact local emergency services now."
    }

    // Supplying the controller's layout direction makes every Row in the screen follow it. Under
    // RTL, the icon, text and chevron order flips and the auto-mirrored back arrow points the
    // other way.
    CompositionLocalProvider(LocalLayoutDirection provides languageController.layoutDirection) {
        Scaffold(
            containerColor = biosphereBackground,
            topBar = {
                TopAppBar(
                    title = { Text(title, fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            // A null content description is passed here and on the other icons in
                            // this file.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
                )
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The warning banner comes first, above every action, so the advice not to wait on
                // the app is seen before any button.
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFE4E6)),
                    shape = RoundedCornerShape(20.dp)
                ) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .background(biosphereRed, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.Emergency, null, tint = Color.White)
                        }
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) lets the text column take the width left after the 48dp badge
                        // and spacer, so long disclaimer text wraps instead of pushing past the
                        // card edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                if (isArabic) "لا تنتظر التطبيق في حالة الخطر الفوري" else "Do not wait for the app in an immediate emergency",
                                color = biosphereRed,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(5.dp))
                            Text(disclaimer, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                // This is the largest control on the screen, 62dp tall and full width in the theme
                // red. Its tap goes through openDialer, which fails silently if no dialer app
                // exists.
                Button(
                    onClick = { openDialer(context) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(62.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = biosphereRed),
                    shape = RoundedCornerShape(18.dp)
                ) {
                    Icon(Icons.Default.Phone, null)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        if (isArabic) "فتح الاتصال بخدمات الطوارئ" else "Open Emergency Dialer",
                        fontWeight = FontWeight.Bold
                    )
                }

                // nearestHospital builds its own query and reads no profile data, so it works even
                // with an empty GeneralInfo.
                EmergencyAction(
                    icon = Icons.Default.LocalHospital,
                    title = if (isArabic) "أقرب مستشفى" else "Nearest Hospital",
                    subtitle = if (isArabic) "افتح الخرائط للعثور على أقرب مستشفى" else "Open Maps to find the nearest hospital",
                    onClick = { nearestHospital(context) }
                )

                // The profile and vitals captured at this composition are passed at tap time, so
                // the shared text reflects whatever values the screen was last composed with.
                EmergencyAction(
                    icon = Icons.Default.Share,
                    title = if (isArabic) "مشاركة الهوية الطبية" else "Share Medical ID",
                    subtitle = if (isArabic) "شارك المعلومات الصحية الأساسية مع شخص تثق به" else "Share essential health information with someone you trust",
                    onClick = { shareMedicalId(context, isArabic, generalInfo, vitals) }
                )

                // Triage and doctor navigation are left entirely to the caller's callbacks; this
                // screen does no routing itself.
                EmergencyAction(
                    icon = Icons.Default.AutoAwesome,
                    title = if (isArabic) "الفرز الذكي" else "AI Triage",
                    subtitle = if (isArabic) "استخدمه فقط إذا لم تكن في خطر فوري" else "Use only when you are not in immediate danger",
                    onClick = onTriage
                )

                EmergencyAction(
                    icon = Icons.Default.VideoCall,
                    title = if (isArabic) "التحدث مع طبيب" else "Talk to a Doctor",
                    subtitle = if (isArabic) "ابدأ مسار الاستشارة الطبية" else "Open the doctor consultation workflow",
                    onClick = onDoctor
                )

                // Inside the fillMaxSize Column, this weighted spacer absorbs the leftover height
                // and pins the footer disclaimer to the bottom. When the actions fill the screen,
                // it shrinks to zero.
                Spacer(Modifier.weight(1f))
                Text(
                    if (isArabic) {
                        "BioSphere لا يستبدل خدمات الطوارئ أو التقييم السريري المباشر."
                    } else {
                        "BioSphere does not replace emergency services or in-person clinical assessment."
                    },
                    color = biosphereMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Draws one full-width outlined card whose whole surface is the tap target. It shows a leading
 * icon, a bold title over a muted subtitle, and a trailing chevron.
 */
@Composable
private fun EmergencyAction(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp)
    ) {
        Row(
            modifier = Modifier.padding(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null)
            Spacer(Modifier.width(12.dp))
            // The weighted column takes the remaining width, which keeps the chevron at the
            // trailing edge whatever the title length.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(
                    subtitle,
                    color = biosphereMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Icon(Icons.Default.ChevronRight, null, tint = biosphereMuted)
        }
    }
}

/**
 * ACTION_DIAL with no data URI opens the dialer with no number filled in, so the user still has to
 * enter and place the call. runCatching drops any exception, such as no activity handling the
 * intent, so the button then has no visible effect.
 */
private fun openDialer(context: Context) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_DIAL))
    }
}

private fun nearestHospital(context: Context) {
    // The geo scheme with coordinates 0,0 plus a q parameter asks a maps app to run a text search
    // instead of centring on a point. Uri.encode turns the spaces in the query into %20 so the
    // query parameter stays a single valid token.
    val uri = Uri.parse("geo:0,0?q=${Uri.encode("hospital near me")}")
    // Failure to start a maps activity is swallowed the same way as in openDialer.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}

private fun shareMedicalId(
    context: Context,
    isArabic: Boolean,
    generalInfo: GeneralInfo,
    vitals: VitalSigns
) {
    // The header line is always written. Every other line appears only when its source has a
    // value, so an empty profile with zero vitals shares just the header. The labels are English
    // regardless of isArabic; that flag only picks the chooser title.
    val text = buildString {
        appendLine("BioSphere Emergency Medical ID")
        // takeIf returns null for a blank value, so let skips the line. For example, a fullName of
        // "   " produces no Name line.
        generalInfo.fullName.takeIf { it.isNotBlank() }?.let { appendLine("Name: $it") }
        generalInfo.phone.takeIf { it.isNotBlank() }?.let { appendLine("Phone: $it") }
        generalInfo.bloodGroup.takeIf { it.isNotBlank() }?.let { appendLine("Blood group: $it") }
        if (generalInfo.allergies.isNotEmpty()) appendLine("Allergies: ${generalInfo.allergies.joinToString(", ")}")
        if (generalInfo.chronicConditions.isNotEmpty()) appendLine("Chronic conditions: ${generalInfo.chronicConditions.joinToString(", ")}")
        if (generalInfo.medications.isNotEmpty()) appendLine("Medications: ${generalInfo.medications.joinToString(", ")}")
        // The contact line appears if either part is present, and only the non-blank parts are
        // joined. For example, name "Sam" with a blank phone gives "Emergency contact: Sam" with
        // no separator. Both present gives "Sam • 555".
        if (generalInfo.emergencyContactName.isNotBlank() || generalInfo.emergencyContactPhone.isNotBlank()) {
            appendLine("Emergency contact: ${listOf(generalInfo.emergencyContactName, generalInfo.emergencyContactPhone).filter { it.isNotBlank() }.joinToString(" • ")}")
        }
        // A value of zero or less is treated as not measured, so it is omitted rather than shown
        // as 0 bpm.
        if (vitals.heartRate > 0) appendLine("Heart rate: ${vitals.heartRate} bpm")
        if (vitals.spo2 > 0) appendLine("SpO2: ${vitals.spo2}%")
        // Both readings must be positive. For example, systolic 120 with diastolic 0 drops the
        // whole line instead of printing "120/0 mmHg".
        if (vitals.systolic > 0 && vitals.diastolic > 0) appendLine("Blood pressure: ${vitals.systolic}/${vitals.diastolic} mmHg")
        if (vitals.respiratoryRate > 0) appendLine("Respiratory rate: ${vitals.respiratoryRate} breaths/min")
    }
    // Wrapping the send intent in createChooser makes the system show an app picker with the
    // localized title each time, instead of reusing a default sharing app.
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // The summary travels as EXTRA_TEXT with type text/plain, so any app accepting
                // plain text, such as messaging or email, can receive it.
                putExtra(Intent.EXTRA_TEXT, text)
            },
            if (isArabic) "مشاركة المعلومات الطبية" else "Share Medical ID"
        )
    )
}
