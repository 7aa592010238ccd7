/*
 * Renders an editable profile and medical-ID form from a GeneralInfo and passes a rebuilt
 * GeneralInfo to onSave when the button is pressed. Each field is copied into local Compose state
 * and filtered or capped as the user types. Values are trimmed, and the three list fields split on
 * commas, only at save time. The language controller picks English or Arabic labels and the layout
 * direction, and gender is translated between stored English values and Arabic dropdown labels
 * both ways. Save progress and messages come from the caller through syncState and syncMessage,
 * which this screen only reads.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.model.GeneralInfo
import ai.biosphere.health.ui.components.PrimaryButton
import ai.biosphere.health.ui.components.ScreenBackground
import ai.biosphere.health.ui.components.SimpleDropdown
import ai.biosphere.health.ui.components.StepHeader
import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.ui.theme.BiosphereBlue
import ai.biosphere.health.ui.theme.BiosphereBlueSoft
import ai.biosphere.health.ui.theme.BiosphereGreen
import ai.biosphere.health.ui.theme.BiosphereMuted
import ai.biosphere.health.ui.theme.BiosphereRed
import ai.biosphere.health.viewmodel.ProfileSyncState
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Edits leave this screen only through onSave, and nothing is written back until the button is
 * tapped, so leaving the composition without saving drops all local edits.
 */
@Composable
fun GeneralInfoScreen(
    value: GeneralInfo,
    patientId: String?,
    syncState: ProfileSyncState,
    syncMessage: String?,
    languageController: LanguageController,
    onSave: (GeneralInfo) -> Unit,
    onBack: () -> Unit,
) {
    // Recomputed on each recomposition, so a language switch relabels the whole form and, through
    // the gender key below, resets the gender choice.
    val isArabic = languageController.language == AppLanguage.AR
    // Chooses the Arabic or English literal for a label; the cm and kg suffixes and syncMessage
    // bypass it and appear as given.
    fun text(en: String, ar: String): String = if (isArabic) ar else en

    // Each field is keyed on its own value property: if the caller passes a GeneralInfo where that
    // field differs, its local edit is discarded and reset, while fields that did not change keep
    // what the user typed.
    var fullName by remember(value.fullName) { mutableStateOf(value.fullName) }
    var email by remember(value.email) { mutableStateOf(value.email) }
    var phone by remember(value.phone) { mutableStateOf(value.phone) }
    var age by remember(value.age) { mutableStateOf(value.age) }
    var dateOfBirth by remember(value.dateOfBirth) { mutableStateOf(value.dateOfBirth) }
    // Also keyed on isArabic, so a language switch rebuilds the selection from the stored value
    // and drops an unsaved gender change. The stored value is matched case-insensitively, so
    // "FEMALE" shows the Arabic female label, and anything other than female, male or other shows
    // the Arabic prefer-not-to-say label.
    var gender by remember(value.gender, isArabic) {
        mutableStateOf(
            if (isArabic) {
                // Stored gender values are English; show their Arabic labels
                when (value.gender.lowercase(Locale.ROOT)) {
                    "female" -> "أنثى"
                    "male" -> "ذكر"
                    "other" -> "آخر"
                    else -> "أفضل عدم الإفصاح"
                }
            } else {
                // In English mode the stored text is shown unchanged, even when it is not one of
                // the four dropdown options, such as lowercase "female".
                value.gender
            }
        )
    }
    var heightCm by remember(value.heightCm) { mutableStateOf(value.heightCm) }
    var weightKg by remember(value.weightKg) { mutableStateOf(value.weightKg) }
    var country by remember(value.country) { mutableStateOf(value.country) }
    var city by remember(value.city) { mutableStateOf(value.city) }
    var bloodGroup by remember(value.bloodGroup) { mutableStateOf(value.bloodGroup) }
    // List fields are edited as one comma-separated string: ["peanuts", "latex"] appears as
    // "peanuts, latex" and is split back apart on save.
    var allergies by remember(value.allergies) { mutableStateOf(value.allergies.joinToString(", ")) }
    var chronicConditions by remember(value.chronicConditions) { mutableStateOf(value.chronicConditions.joinToString(", ")) }
    var medications by remember(value.medications) { mutableStateOf(value.medications.joinToString(", ")) }
    var emergencyContactName by remember(value.emergencyContactName) { mutableStateOf(value.emergencyContactName) }
    var emergencyContactPhone by remember(value.emergencyContactPhone) { mutableStateOf(value.emergencyContactPhone) }
    // The Arabic labels here must match the strings in the save-time when block, or a selection
    // falls through to "Unknown".
    val genders = if (isArabic) {
        listOf("ذكر", "أنثى", "آخر", "أفضل عدم الإفصاح")
    } else {
        listOf("Male", "Female", "Other", "Prefer not to say")
    }

    // Overrides layout direction for everything below, so in Arabic the form lays out right to
    // left, including which side each Row's fields start on.
    CompositionLocalProvider(LocalLayoutDirection provides languageController.layoutDirection) {
        ScreenBackground {
            // Vertical scrolling keeps every field reachable when the form is taller than the
            // screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp, vertical = 42.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                StepHeader(1, text("Profile & Medical ID", "الملف الشخصي والهوية الطبية"), text("Saved securely to your BioSphere account", "محفوظ بأمان في حساب BioSphere الخاص بك"), onBack)
                Spacer(Modifier.height(42.dp))
                Box(
                    modifier = Modifier
                        .size(118.dp)
                        .background(BiosphereBlueSoft, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null contentDescription marks the avatar icon as decorative for
                    // accessibility services.
                    Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(66.dp), tint = BiosphereBlue)
                }
                // The ID line and its spacer appear only when patientId has non-whitespace text;
                // null, "" or "  " hide both.
                if (!patientId.isNullOrBlank()) {
                    Spacer(Modifier.height(18.dp))
                    Text(
                        text("Patient ID: $patientId", "معرّف المريض: $patientId"),
                        color = BiosphereMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(42.dp))
                LabeledTextField(label = text("Full Name", "الاسم الكامل"), value = fullName, onValueChange = { fullName = it })
                Spacer(Modifier.height(24.dp))
                LabeledTextField(label = text("Email", "البريد الإلكتروني"), value = email, onValueChange = { email = it.trim().take(120) }, keyboardType = KeyboardType.Email)
                Spacer(Modifier.height(24.dp))
                // Keeps only digits, plus, space and hyphen, then caps at 24 characters: typing
                // "+1 (555) 010-9999" is stored as "+1 555 010-9999".
                LabeledTextField(label = text("Phone", "الهاتف"), value = phone, onValueChange = { phone = it.filter { c -> c.isDigit() || c == '+' || c == ' ' || c == '-' }.take(24) }, keyboardType = KeyboardType.Phone)
                Spacer(Modifier.height(24.dp))
                // Digits only, at most three: pasting "42 years" yields "42" and "1234" yields
                // "123". No range check is made.
                LabeledTextField(label = text("Age", "العمر"), value = age, onValueChange = { age = it.filter { c -> c.isDigit() }.take(3) }, keyboardType = KeyboardType.Number)
                Spacer(Modifier.height(24.dp))
                // Only digits and hyphens survive, capped at ten, which matches YYYY-MM-DD in
                // length but not in form: "1990/05/20" becomes "19900520".
                LabeledTextField(label = text("Date of Birth (YYYY-MM-DD)", "تاريخ الميلاد (YYYY-MM-DD)"), value = dateOfBirth, onValueChange = { dateOfBirth = it.filter { c -> c.isDigit() || c == '-' }.take(10) })
                Spacer(Modifier.height(24.dp))
                // A full-width, start-aligned column lines the gender label up with the
                // LabeledTextField labels instead of centring it.
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                    Text(text("Gender", "الجنس"), color = BiosphereMuted, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(9.dp))
                    // The chosen label is kept as is in gender and converted to the stored form
                    // only when Save is pressed.
                    SimpleDropdown(gender, genders, onSelected = { gender = it })
                }
                Spacer(Modifier.height(24.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Height and weight share the row with weight 1f each, so they split the width
                    // evenly after the 18dp gap. Only digits and dots survive, up to six
                    // characters: "172.5 cm" becomes "172.5".
                    LabeledTextField(
                        label = text("Height", "الطول"),
                        value = heightCm,
                        onValueChange = { heightCm = it.filter { c -> c.isDigit() || c == '.' }.take(6) },
                        modifier = Modifier.weight(1f),
                        suffix = "cm",
                        keyboardType = KeyboardType.Decimal,
                    )
                    LabeledTextField(
                        label = text("Weight", "الوزن"),
                        value = weightKg,
                        onValueChange = { weightKg = it.filter { c -> c.isDigit() || c == '.' }.take(6) },
                        modifier = Modifier.weight(1f),
                        suffix = "kg",
                        keyboardType = KeyboardType.Decimal,
                    )
                }
                Spacer(Modifier.height(30.dp))
                // fillMaxWidth lets the section title sit at the start edge instead of being
                // centred by the parent column.
                Text(text("Medical ID", "الهوية الطبية"), modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Country and city are free text, capped at 80 characters each with no
                    // character filtering.
                    LabeledTextField(
                        label = text("Country", "الدولة"),
                        value = country,
                        onValueChange = { country = it.take(80) },
                        modifier = Modifier.weight(1f),
                    )
                    LabeledTextField(
                        label = text("City", "المدينة"),
                        value = city,
                        onValueChange = { city = it.take(80) },
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(18.dp))
                // Blood group is free text capped at 12 characters; no format is enforced.
                LabeledTextField(label = text("Blood Group", "فصيلة الدم"), value = bloodGroup, onValueChange = { bloodGroup = it.take(12) })
                Spacer(Modifier.height(18.dp))
                // The 500-character cap applies to the whole comma-separated string, not to each
                // item.
                LabeledTextField(label = text("Allergies", "الحساسية"), value = allergies, onValueChange = { allergies = it.take(500) })
                Spacer(Modifier.height(18.dp))
                LabeledTextField(label = text("Chronic Conditions", "الحالات المزمنة"), value = chronicConditions, onValueChange = { chronicConditions = it.take(500) })
                Spacer(Modifier.height(18.dp))
                LabeledTextField(label = text("Current Medications", "الأدوية الحالية"), value = medications, onValueChange = { medications = it.take(500) })
                Spacer(Modifier.height(18.dp))
                LabeledTextField(label = text("Emergency Contact Name", "اسم جهة اتصال الطوارئ"), value = emergencyContactName, onValueChange = { emergencyContactName = it.take(120) })
                Spacer(Modifier.height(18.dp))
                // Uses the same character filter and 24-character cap as the main phone field.
                LabeledTextField(
                    label = text("Emergency Contact Phone", "هاتف جهة اتصال الطوارئ"),
                    value = emergencyContactPhone,
                    onValueChange = { emergencyContactPhone = it.filter { c -> c.isDigit() || c == '+' || c == ' ' || c == '-' }.take(24) },
                    keyboardType = KeyboardType.Phone,
                )

                // Shown only for a non-blank message. Its colour follows syncState: ERROR gives
                // red, SAVED gives green, and any other state gives muted.
                if (!syncMessage.isNullOrBlank()) {
                    Spacer(Modifier.height(24.dp))
                    Text(
                        text = syncMessage,
                        color = when (syncState) {
                            ProfileSyncState.ERROR -> BiosphereRed
                            ProfileSyncState.SAVED -> BiosphereGreen
                            else -> BiosphereMuted
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                Spacer(Modifier.height(34.dp))
                // During SAVING the label changes and the button is also disabled below, which
                // blocks a second save while one is in flight.
                val buttonText = if (syncState == ProfileSyncState.SAVING) {
                    text("Saving...", "جارٍ الحفظ...")
                } else {
                    text("Save", "حفظ")
                }
                // Enabled only when not saving and fullName and age are non-blank, so a name of
                // only spaces keeps it disabled. copy keeps every GeneralInfo property not listed
                // from the incoming value. Text fields are trimmed; age, height and weight are
                // passed as they are, because their filters already remove spaces. List fields are
                // split on commas, trimmed and stripped of blanks, so "peanuts, , latex," saves as
                // [peanuts, latex].
                PrimaryButton(
                    text = buttonText,
                    onClick = {
                        // Map the Arabic dropdown label back to the stored English value
                        val genderValue = if (isArabic) {
                            // Reverses the mapping above: the three Arabic labels map to their
                            // English values, and the prefer-not-to-say label or any other text
                            // maps to "Unknown". A stored "Prefer not to say" opened in Arabic is
                            // therefore saved back as "Unknown".
                            when (gender) {
                                "آخر" -> "Other"
                                "ذكر" -> "Male"
                                "أنثى" -> "Female"
                                else -> "Unknown"
                            }
                        } else {
                            // English mode saves the dropdown label unchanged, such as "Prefer not
                            // to say".
                            gender
                        }
                        onSave(
                            value.copy(
                                fullName = fullName.trim(),
                                age = age,
                                gender = genderValue,
                                heightCm = heightCm,
                                weightKg = weightKg,
                                email = email.trim(),
                                phone = phone.trim(),
                                dateOfBirth = dateOfBirth.trim(),
                                country = country.trim(),
                                city = city.trim(),
                                bloodGroup = bloodGroup.trim(),
                                chronicConditions = chronicConditions.split(',').map { it.trim() }.filter { it.isNotBlank() },
                                medications = medications.split(',').map { it.trim() }.filter { it.isNotBlank() },
                                allergies = allergies.split(',').map { it.trim() }.filter { it.isNotBlank() },
                                emergencyContactName = emergencyContactName.trim(),
                                emergencyContactPhone = emergencyContactPhone.trim(),
                            )
                        )
                    },
                    enabled = syncState != ProfileSyncState.SAVING && fullName.isNotBlank() && age.isNotBlank(),
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Stacks a start-aligned label over a single-line OutlinedTextField. The modifier applies to the
 * outer column, so a caller's weight(1f) sizes the label and field together. Input filtering is
 * left to the caller's onValueChange.
 */
@Composable
private fun LabeledTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(label, color = BiosphereMuted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(9.dp))
        // A null suffix passes null, so no suffix slot is drawn; otherwise the unit text is shown
        // muted inside the field.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            suffix = suffix?.let { { Text(it, color = BiosphereMuted) } },
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
        )
    }
}
