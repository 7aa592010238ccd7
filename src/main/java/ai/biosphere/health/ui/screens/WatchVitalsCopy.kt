/*
 * Holds every user-facing label of the smart band and watch vitals page, and builds the full set
 * for one app language. watchVitalsCopy calls language.text once per field, each time with an
 * English, an Arabic and a Persian variant in that order, and gathers the results into a
 * WatchVitalsCopy. The whole set is built eagerly on each call, so a caller gets one complete
 * object and never does per-label lookups. The labels cover four things: the Health Connect link
 * status, the latest readings per measurement, the cloud sync state, and the list of source apps.
 * Product and platform names such as Health Connect and BioSphere stay untranslated in all three
 * variants.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.ui.localization.AppLanguage

/**
 * Immutable bundle of the page's resolved strings, one field per label, with no default values.
 * Adding a field is a compile error until watchVitalsCopy also passes an argument for it, so a
 * label can't be silently left empty. Because it is a data class, two copies built for the same
 * language compare equal by value. Some fields form groups of alternatives for a single status:
 * connected, permissionNeeded, updateRequired and unavailable for the device link, and
 * cloudSynced, cloudPending and cloudError for cloud sync. connected and connectedSource currently
 * hold the same text in every language but are separate fields, so one can be reworded without
 * changing the other.
 */
internal data class WatchVitalsCopy(
    val pageTitle: String,
    val pageSubtitle: String,
    val deviceTitle: String,
    val connected: String,
    val permissionNeeded: String,
    val updateRequired: String,
    val unavailable: String,
    val syncNow: String,
    val syncing: String,
    val allowAccess: String,
    val lastSync: String,
    val readingsTitle: String,
    val readingsSubtitle: String,
    val heartRate: String,
    val oxygen: String,
    val bloodPressure: String,
    val steps: String,
    val respiratoryRate: String,
    val sleep: String,
    val clinicalContextTitle: String,
    val clinicalContextBody: String,
    val cloudTitle: String,
    val cloudSynced: String,
    val cloudPending: String,
    val cloudError: String,
    val patientWeb: String,
    val mobileApp: String,
    val rawSignalsTitle: String,
    val rawSignalsBody: String,
    val connectedSource: String,
    val awaitingSdk: String,
    val permissionsTitle: String,
    val permissionsBody: String,
    val sourceLabel: String,
    val noData: String,
)

/** The watch vitals page's labels in the app language. */
internal fun watchVitalsCopy(language: AppLanguage) = WatchVitalsCopy(
    pageTitle = language.text("Smart Band & Watch", "السوار والساعة الذكية", "دستبند و ساعت هوشمند"),
    pageSubtitle = language.text(
        "Vitals from your wearable through Health Connect.",
        "العلامات الحيوية من جهازك القابل للارتداء عبر Health Connect.",
        "علائم حیاتی از دستگاه پوشیدنی شما از طریق Health Connect."
    ),
    deviceTitle = language.text("Wearable device", "الجهاز القابل للارتداء", "دستگاه پوشیدنی"),
    connected = language.text("Connected", "متصل", "متصل"),
    permissionNeeded = language.text("Permission needed", "يلزم الإذن", "نیاز به اجازه"),
    updateRequired = language.text("Health Connect update required", "يلزم تحديث Health Connect", "به‌روزرسانی Health Connect لازم است"),
    unavailable = language.text("Health Connect unavailable", "Health Connect غير متاح", "Health Connect در دسترس نیست"),
    syncNow = language.text("Sync now", "زامن الآن", "همگام‌سازی"),
    syncing = language.text("Syncing...", "جارٍ المزامنة...", "در حال همگام‌سازی..."),
    allowAccess = language.text("Allow access", "السماح بالوصول", "اجازهٔ دسترسی"),
    lastSync = language.text("Last sync", "آخر مزامنة", "آخرین همگام‌سازی"),
    readingsTitle = language.text("Latest readings", "أحدث القراءات", "آخرین خوانش‌ها"),
    readingsSubtitle = language.text(
        "Most recent permitted value of each measurement.",
        "أحدث قيمة مسموح بها لكل قياس.",
        "آخرین مقدار مجاز هر اندازه‌گیری."
    ),
    heartRate = language.text("Heart rate", "معدل النبض", "ضربان قلب"),
    oxygen = language.text("Blood oxygen", "أكسجين الدم", "اکسیژن خون"),
    bloodPressure = language.text("Blood pressure", "ضغط الدم", "فشار خون"),
    steps = language.text("Steps", "الخطوات", "گام‌ها"),
    respiratoryRate = language.text("Respiratory rate", "معدل التنفس", "تعداد تنفس"),
    sleep = language.text("Sleep", "النوم", "خواب"),
    clinicalContextTitle = language.text("Clinical context", "السياق السريري", "زمینهٔ بالینی"),
    clinicalContextBody = language.text(
        "Wearable readings support your care team; they are not a diagnosis.",
        "قراءات الجهاز تدعم فريق الرعاية ولا تُعد تشخيصاً.",
        "خوانش‌های دستگاه پوشیدنی به تیم درمان کمک می‌کنند و تشخیص نیستند."
    ),
    cloudTitle = language.text("BioSphere Cloud", "سحابة BioSphere", "ابر BioSphere"),
    cloudSynced = language.text("Synced to your patient account", "تمت المزامنة مع حسابك", "با حساب بیمار همگام شد"),
    cloudPending = language.text("Waiting to sync", "بانتظار المزامنة", "در انتظار همگام‌سازی"),
    cloudError = language.text("Cloud sync failed", "فشلت المزامنة السحابية", "همگام‌سازی ابری ناموفق بود"),
    patientWeb = language.text("Patient web", "بوابة المريض", "وب بیمار"),
    mobileApp = language.text("Mobile app", "تطبيق الجوال", "برنامهٔ موبایل"),
    rawSignalsTitle = language.text("Raw signals", "الإشارات الخام", "سیگنال‌های خام"),
    rawSignalsBody = language.text(
        "ECG, PPG and motion waveforms from a connected device source.",
        "موجات تخطيط القلب وPPG والحركة من مصدر جهاز متصل.",
        "شکل‌موج‌های ECG، PPG و حرکت از یک منبع دستگاه متصل."
    ),
    connectedSource = language.text("Connected", "متصل", "متصل"),
    awaitingSdk = language.text("Awaiting device SDK", "بانتظار SDK الجهاز", "در انتظار SDK دستگاه"),
    permissionsTitle = language.text("Health Connect data", "بيانات Health Connect", "داده‌های Health Connect"),
    permissionsBody = language.text(
        "Apps whose records Health Connect shared with BioSphere.",
        "التطبيقات التي شارك Health Connect سجلاتها مع BioSphere.",
        "برنامه‌هایی که Health Connect سوابقشان را با BioSphere به اشتراک گذاشت."
    ),
    sourceLabel = language.text("Source", "المصدر", "منبع"),
    noData = language.text("No permitted health records yet.", "لا توجد سجلات صحية مسموح بها بعد.", "هنوز سابقهٔ سلامت مجازی نیست."),
)
