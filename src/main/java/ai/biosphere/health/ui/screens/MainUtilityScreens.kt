/*
 * Renders the profile utility screen and its shared top bar with Jetpack Compose. The screen reads
 * its labels, current language and layout direction from the LanguageController, and does not own
 * any state. The top bar's text button calls the controller's toggle, so the displayed strings and
 * the right-to-left or left-to-right direction come from whatever the controller holds when the
 * screen recomposes. Edit, logout and back only invoke the callbacks the caller passes in, so
 * navigation and data resets happen outside this file.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.model.GeneralInfo
import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.ui.theme.biosphereBackground
import ai.biosphere.health.ui.theme.biosphereBlue
import ai.biosphere.health.ui.theme.biosphereMuted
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
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun UtilityTopBar(title: String, languageController: LanguageController, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.Bold) },
        actions = {
            // Shows the language the button switches to
            TextButton(onClick = languageController::toggle) {
                // Any language other than EN labels the button "EN", so this label has only two
                // outcomes.
                Text(if (languageController.language == AppLanguage.EN) "AR" else "EN")
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, languageController.strings.back)
            }
        },
    )
}

/**
 * Shows the patient's name and contact line in a card, with edit and logout buttons below it. This
 * composable has no state of its own, so it shows new data when the caller passes a new
 * GeneralInfo or the controller changes.
 */
@Composable
fun MainProfileScreen(
    generalInfo: GeneralInfo,
    patientId: String?,
    languageController: LanguageController,
    onEdit: () -> Unit,
    onReset: () -> Unit,
    onBack: () -> Unit,
) {
    val strings = languageController.strings
    // Only the hardcoded fallback texts below use this flag. All other labels come from strings,
    // which the controller already localizes.
    val arabic = languageController.language == AppLanguage.AR
    // Supplying the controller's layout direction here flips Start alignment and the row order for
    // the whole screen. In Arabic the avatar therefore sits on the right, and the text column sits
    // to its left.
    CompositionLocalProvider(LocalLayoutDirection provides languageController.layoutDirection) {
        Scaffold(topBar = { UtilityTopBar(strings.profile, languageController, onBack) }, containerColor = biosphereBackground) { padding ->
            Column(Modifier.padding(padding).fillMaxSize().padding(16.dp), Arrangement.Top, Alignment.Start) {
                Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Row(Modifier.fillMaxWidth().padding(18.dp), Arrangement.Start, Alignment.CenterVertically) {
                        // Draws a circular avatar background at 10% alpha of the brand blue behind
                        // a 42dp icon in a 58dp box, which leaves an 8dp ring on each side.
                        Box(Modifier.size(58.dp).background(biosphereBlue.copy(alpha = .1f), CircleShape), Alignment.Center) {
                            Icon(Icons.Default.AccountCircle, null, tint = biosphereBlue, modifier = Modifier.size(42.dp))
                        }
                        Spacer(Modifier.width(14.dp))
                        // A weight of 1f gives the text column all the row width left after the
                        // avatar and spacer, so long names wrap instead of pushing the avatar off
                        // screen.
                        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                            // ifBlank also catches names that contain only whitespace. For
                            // example, "   " shows the generic patient label in the current
                            // language.
                            Text(generalInfo.fullName.ifBlank { if (arabic) "مريض BioSphere" else "BioSphere patient" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            // Without an email, fall back to the patient ID, then to a generic label
                            Text(
                                generalInfo.email.ifBlank { patientId?.let { if (arabic) "معرّف المريض: $it" else "Patient ID: $it" } ?: if (arabic) "حساب موثق" else "Verified account" },
                                color = biosphereMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                OutlinedButton(onClick = onEdit, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                    Icon(Icons.Default.Edit, null)
                    Spacer(Modifier.width(8.dp))
                    Text(strings.editProfile)
                }
                Spacer(Modifier.height(10.dp))
                // The button label is the logout string, but it calls onReset. Any sign-out or
                // data clearing happens in the caller.
                TextButton(onClick = onReset, modifier = Modifier.fillMaxWidth()) { Text(strings.logout) }
            }
        }
    }
}
