package ai.biosphere.health

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The demo's own palette: a light page, dark ink text and teal, blue and green accents.
val Page = Color(0xFFF3F8FB)
val Ink = Color(0xFF10293A)
val Teal = Color(0xFF0B7F86)
val TealSoft = Color(0xFFCDEDEE)
val Muted = Color(0xFF5A6E7C)
val Blue = Color(0xFF2563B0)
val Green = Color(0xFF25875A)

@Composable
internal fun DemoCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White, contentColor = Ink),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
internal fun DemoLine(title: String, detail: String) {
    Column {
        Text(title, color = Ink, fontWeight = FontWeight.SemiBold)
        Text(detail, color = Muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun DemoTag(text: String) {
    Text(
        text,
        modifier = Modifier.background(TealSoft, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 3.dp),
        color = Teal,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
