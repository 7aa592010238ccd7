/*
 * Supported languages with their stored codes, a wrap-around cycling order and selection among
 * inline translations.
 */
package ai.biosphere.health.ui.localization

enum class AppLanguage(val code: String) {
    EN("en"),
    AR("ar"),
    FA("fa");

    val next: AppLanguage
        get() = entries[(ordinal + 1) % entries.size]

    fun text(english: String, arabic: String, persian: String): String = when (this) {
        EN -> english
        AR -> arabic
        FA -> persian
    }
}
