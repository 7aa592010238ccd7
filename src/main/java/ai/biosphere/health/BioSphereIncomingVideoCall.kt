package ai.biosphere.health

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The incoming demo call for a booked visit. Answering opens the demo video room; there is no
 * live connection. Without a visit there is no call to answer.
 */
@Composable
internal fun BioSphereIncomingVideoCall(visit: DemoVisit?, onNavigate: (String) -> Unit, modifier: Modifier) {
    Column(
        modifier.fillMaxSize().background(Ink).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Videocam, null, tint = TealSoft)
        if (visit == null) {
            Text("No incoming call", color = Color.White, style = MaterialTheme.typography.titleLarge)
            OutlinedButton(onClick = { onNavigate("home") }) { Text("Back to Guide", color = Color.White) }
        } else {
            Text("Incoming demo call", color = TealSoft)
            Text(visit.doctor.name, color = Color.White, style = MaterialTheme.typography.headlineSmall)
            Text("${visit.doctor.specialty} · ${visit.date} ${visit.time} · ${visit.mode}", color = Color(0xFFC6DFEB))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = { onNavigate("home") }) { Text("Decline", color = Color.White) }
                Button(onClick = { onNavigate("video-room") }, colors = ButtonDefaults.buttonColors(containerColor = Green)) { Text("Answer") }
            }
        }
    }
}
