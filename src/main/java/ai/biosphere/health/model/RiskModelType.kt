/*
 * Lists the risk models, each with an API key, a short code, and English and Arabic titles.
 */
package ai.biosphere.health.model

enum class RiskModelType(
    val apiName: String,
    val code: String,
    val titleEn: String,
    val titleAr: String,
) {
    SCD("scd", "SCD", "Sudden Cardiac Death", "الموت القلبي المفاجئ"),
    MI("mi", "MI", "Myocardial Infarction", "احتشاء عضلة القلب"),
    ARRHYTHMIA("arrhythmia", "ARR", "Arrhythmia", "اضطراب نظم القلب"),
    AFIB("afib", "AFib", "Atrial Fibrillation", "الرجفان الأذيني"),
    STROKE("stroke", "STR", "Stroke", "السكتة الدماغية"),
    SLEEP_APNEA("sleep_apnea", "OSA", "Sleep Apnea", "انقطاع النفس أثناء النوم"),
    ;

    companion object {
        /**
         * Matches on apiName only, ignoring case, so "AFIB" gives AFIB; an unknown name gives
         * null.
         */
        fun fromApiName(value: String): RiskModelType? = entries.firstOrNull { it.apiName.equals(value, ignoreCase = true) }
    }
}
