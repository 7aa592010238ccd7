/*
 * Shows the app's in-app notification list from the view model, with a prompt to turn on system
 * notifications when the platform reports them as off. When the screen first appears it asks the
 * view model to refresh. It then shows either an empty state or one card per notification,
 * followed by a disclaimer. Tapping a card marks it read and passes any source route to the
 * caller's navigation callback. All text switches between Arabic and English from the language
 * controller, which also sets the layout direction for the whole screen.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.model.BioSphereNotification
import ai.biosphere.health.model.NotificationSeverity
import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.ui.theme.biosphereBackground
import ai.biosphere.health.ui.theme.biosphereMuted
import ai.biosphere.health.viewmodel.HealthAppViewModel

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat

import java.text.DateFormat
import java.util.Date

/**
 * The caller supplies back navigation and a route handler, while the view model owns the
 * notification list, the unread count and the read state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationCenterScreen(
    viewModel: HealthAppViewModel,
    languageController: LanguageController,
    onBack: () -> Unit,
    onOpenRoute: (String) -> Unit
) {
    val context = LocalContext.current
    val ar = languageController.language == AppLanguage.AR
    // Read once when the screen enters composition. After that it changes only through the
    // permission callback or the pre-33 branch of the enable button, so a settings change made
    // elsewhere is not picked up on its own.
    var systemEnabled by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    // Both the grant and the manager check must pass, so the prompt stays visible if the
    // permission is granted but the app's notifications are still switched off in system settings.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        systemEnabled = granted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    // Keyed on Unit, so the refresh runs once per entry into composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshNotificationCenter() }
    // Everything inside inherits this direction, so for Arabic the auto-mirrored back arrow flips
    // and rows lay out right to left.
    CompositionLocalProvider(LocalLayoutDirection provides languageController.layoutDirection) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(if (ar) "الإشعارات" else "Notifications", fontWeight = FontWeight.Bold) },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                    actions = {
                        if (viewModel.unreadNotificationCount > 0) TextButton(onClick = viewModel::markAllNotificationsRead) { Text(if (ar) "قراءة الكل" else "Mark read") }
                        TextButton(onClick = languageController::toggle) { Text(if (ar) "EN" else "AR") }
                    }
                )
            },
            containerColor = biosphereBackground
        ) { padding ->
            LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // When shown, this card is always the first list item, above either the empty
                // state or the notifications.
                if (!systemEnabled) {
                    item {
                        ElevatedCard(shape = RoundedCornerShape(18.dp)) {
                            Column(Modifier.padding(16.dp)) {
                                Text(if (ar) "فعّل إشعارات النظام" else "Enable system notifications", fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(5.dp))
                                Text(if (ar) "للحصول على تنبيهات السلامة وتذكيرات المواعيد خارج التطبيق." else "Receive safety alerts and appointment reminders even when BioSphere is not open.", color = biosphereMuted, style = MaterialTheme.typography.bodySmall)
                                Spacer(Modifier.height(10.dp))
                                // POST_NOTIFICATIONS is a runtime permission only from API 33.
                                // Below that nothing can be requested, so the button just re-reads
                                // the current setting. The card hides only if notifications were
                                // already turned on elsewhere.
                                Button(onClick = {
                                    if (android.os.Build.VERSION.SDK_INT >= 33) permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                                    else systemEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                                }, Modifier.fillMaxWidth()) { Text(if (ar) "تفعيل الإشعارات" else "Enable Notifications") }
                            }
                        }
                    }
                }
                if (viewModel.appNotifications.isEmpty()) {
                    // fillParentMaxSize makes this single item as tall as the visible list, with
                    // its content pinned 120dp below the top.
                    item { Box(Modifier.fillParentMaxSize().padding(top = 120.dp), contentAlignment = Alignment.TopCenter) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Icon(Icons.Default.NotificationsNone, null, Modifier.size(56.dp), tint = biosphereMuted); Spacer(Modifier.height(10.dp)); Text(if (ar) "لا توجد إشعارات جديدة" else "You're all caught up", color = biosphereMuted) } } }
                } else {
                    // Keys must be unique, because LazyColumn rejects duplicate keys. Keying by id
                    // keeps each row's state tied to its notification when the list changes.
                    items(viewModel.appNotifications, key = { it.id }) { notification ->
                        NotificationCard(notification, ar) {
                            // Read state is set before navigating, so a card with a null
                            // sourceRoute is still marked read even though nothing opens.
                            viewModel.markNotificationRead(notification.id)
                            notification.sourceRoute?.let(onOpenRoute)
                        }
                    }
                    // The disclaimer is added only after a non-empty list and never appears in the
                    // empty state.
                    item { Text(if (ar) "قد تتأخر تذكيرات النظام قليلاً بسبب إعدادات البطارية في الهاتف. لا تعتمد على BioSphere وحده في حالات الطوارئ." else "System reminders can be delayed by device battery settings. Do not rely on BioSphere alone for emergencies.", color = biosphereMuted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(8.dp)) }
                }
            }
        }
    }
}

/**
 * Draws one notification, picking its accent from severity and its background and unread dot from
 * the read flag.
 */
@Composable
private fun NotificationCard(item: BioSphereNotification, ar: Boolean, onClick: () -> Unit) {
    // With no else branch, this when compiles only while it covers every NotificationSeverity
    // value, so any new value needs a color here.
    val accent = when (item.severity) {
        NotificationSeverity.EMERGENCY -> Color(0xFFDC2626)
        NotificationSeverity.URGENT -> Color(0xFFF97316)
        NotificationSeverity.REMINDER -> Color(0xFF2563EB)
        NotificationSeverity.INFO -> Color(0xFF0F766E)
    }
    val shape = RoundedCornerShape(18.dp)
    // An unread card gets a 7% tint of its accent, while a read card falls back to plain white.
    Card(onClick = onClick, shape = shape, colors = CardDefaults.cardColors(containerColor = if (item.read) Color.White else accent.copy(alpha = 0.07f))) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(42.dp).background(accent.copy(alpha = 0.12f), CircleShape), contentAlignment = Alignment.Center) {
                // Only EMERGENCY gets its own icon. The other three severities share the bell and
                // differ only by tint.
                Icon(if (item.severity == NotificationSeverity.EMERGENCY) Icons.Default.Emergency else Icons.Default.Notifications, null, tint = accent)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The title and body come from separate Arabic and English fields chosen by the
                // flag, with no fallback to the other language.
                Text(if (ar) item.titleAr else item.titleEn, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                Text(if (ar) item.bodyAr else item.bodyEn, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(5.dp))
                // createdAtMillis is treated as epoch milliseconds. The short date-time format
                // follows the device's default locale, not the app's Arabic/English choice, and a
                // new formatter is built on each recomposition.
                Text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(item.createdAtMillis)), color = biosphereMuted, style = MaterialTheme.typography.labelSmall)
            }
            // The dot sits at the row's end, which is the right side in English and the left side
            // in Arabic.
            if (!item.read) Box(Modifier.size(8.dp).background(accent, CircleShape))
        }
    }
}
