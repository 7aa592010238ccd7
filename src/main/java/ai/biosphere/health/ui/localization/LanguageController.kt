/*
 * Keeps the UI language in Compose state, loaded from private preferences, and derives the string
 * table and layout direction from it; toggle cycles to the next language and saves it.
 */
package ai.biosphere.health.ui.localization

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.LayoutDirection

class LanguageController(
    context: Context,
) {
    private val prefs = context.getSharedPreferences("biosphere_language", Context.MODE_PRIVATE)
    /**
     * Missing or unrecognized stored codes fall back to EN.
     */
    private val languageState =
        mutableStateOf(
            AppLanguage.entries.firstOrNull { it.code == prefs.getString("language", AppLanguage.EN.code) }
                ?: AppLanguage.EN,
        )

    val language: AppLanguage get() = languageState.value
    val strings: AppStrings get() =
        when (language) {
            AppLanguage.EN -> EnglishStrings
            AppLanguage.AR -> ArabicStrings
            AppLanguage.FA -> PersianStrings
        }
    val layoutDirection: LayoutDirection
        get() = if (language == AppLanguage.EN) LayoutDirection.Ltr else LayoutDirection.Rtl

    fun toggle() {
        languageState.value = language.next
        // Reads language after the state update, so the new language's code is stored.
        prefs.edit().putString("language", language.code).apply()
    }
}
