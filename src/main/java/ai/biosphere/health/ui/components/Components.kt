/*
 * Shared Compose building blocks for the app's screens: a themed full-screen background, a
 * back-arrow header for numbered form steps, a dropdown that tracks only whether it is open, and a
 * full-width brand-colored button. None of them store the values the user picks. Callers pass the
 * current state in and receive changes through callbacks.
 */
package ai.biosphere.health.ui.components

import ai.biosphere.health.ui.theme.BiosphereBlue
import ai.biosphere.health.ui.theme.BiosphereMuted
import ai.biosphere.health.ui.theme.biosphereBackground
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Full-screen page background that holds a screen's content. */
@Composable
fun ScreenBackground(content: @Composable () -> Unit) {
    // Content is drawn on top of the themed background; nothing here pads or scrolls it.
    Box(modifier = Modifier.fillMaxSize().background(biosphereBackground)) { content() }
}

/** Back arrow with a step number, a title and a subtitle above a multi-step form. */
@Composable
fun StepHeader(step: Int, title: String, subtitle: String, onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = BiosphereBlue)
            }
            // The step appears as bare digits beside the arrow, with no total.
            Text("$step", color = BiosphereMuted, style = MaterialTheme.typography.labelLarge)
        }
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(subtitle, color = BiosphereMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A button showing the selected option that opens a menu of all options. */
@Composable
fun SimpleDropdown(selected: String, options: List<String>, onSelected: (String) -> Unit) {
    // Only the open flag lives here, in plain remember, so a configuration change closes the menu.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            // weight(1f) lets the text take the spare width and pushes the arrow to the trailing
            // edge.
            Text(selected, modifier = Modifier.weight(1f))
            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
        }
        // Tapping outside or pressing back closes the menu without calling onSelected.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Picking an option reports it and closes the menu. The button keeps its old text
            // until the caller passes the new selected value. Re-picking the current option still
            // calls onSelected.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = {
                    onSelected(option)
                    expanded = false
                })
            }
        }
    }
}

/** Full-width filled action button. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Height is fixed at 54 dp. When enabled is false, taps are ignored and the theme's disabled
    // colors apply.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(54.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BiosphereBlue),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}
