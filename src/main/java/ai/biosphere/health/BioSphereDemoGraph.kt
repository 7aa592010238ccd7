package ai.biosphere.health

/**
 * A booked sample visit: the doctor, day, time and mode of the demo's incoming call.
 */
internal data class DemoVisit(
    val doctor: SampleDoctor,
    val date: String,
    val time: String,
    val mode: String,
)

/**
 * The demo's sample data. Nothing here is fetched: the booking choices, the records and the
 * incoming visit are fixed samples.
 */
internal object BioSphereDemoGraph {
    const val AppName = "BioSphere"

    // Booking choices: specialties, doctors and times come from these doctors.
    val doctors = listOf(
        SampleDoctor("Dr. A. Morgan", "Cardiology", listOf("09:30", "11:00", "15:30"), "Harbour Heart Clinic, 12 Quay Street"),
        SampleDoctor("Dr. L. Chen", "Cardiology", listOf("10:00", "14:00"), "Harbour Heart Clinic, 12 Quay Street"),
        SampleDoctor("Dr. S. Patel", "Dermatology", listOf("08:45", "13:15"), "Riverside Skin Centre, 4 Mill Lane"),
        SampleDoctor("Dr. R. Haddad", "General practice", listOf("09:00", "12:30", "16:00"), "Park Family Practice, 30 Elm Road"),
    )
    val dates = listOf("Fri 14 Nov", "Mon 17 Nov", "Tue 18 Nov")

    // Record title to detail, searched on the Reports tab.
    val records = listOf(
        "ECG report" to "8 Nov · 30-second sample · Sinus rhythm",
        "Blood test" to "2 Nov · All values in sample range",
        "Visit summary" to "8 Nov · Dr. A. Morgan · Cardiology",
    )

    // An empty list hides the incoming demo call.
    val visits = listOf(DemoVisit(doctors.first(), dates.first(), doctors.first().times.first(), "Online"))
}
