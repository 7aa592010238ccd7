/*
 * Fixed app palette; Theme.kt builds its light colour scheme and lowercase aliases from these
 * values.
 */
package ai.biosphere.health.ui.theme

import androidx.compose.ui.graphics.Color

val BiosphereBlue = Color(0xFF1565C0)
val BiosphereBlueSoft = Color(0xFFE3F0FB)
val BiosphereGreen = Color(0xFF2E7D32)
val BiosphereMuted = Color(0xFF5F6B7A)
val BiosphereRed = Color(0xFFC62828)
