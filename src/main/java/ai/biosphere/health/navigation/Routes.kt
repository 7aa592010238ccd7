/*
 * Collects the app's navigation destination keys as compile-time string constants, so each route
 * name is spelled in one place.
 */
package ai.biosphere.health.navigation

object Routes {
    const val Main = "main"
    const val MainClinic = "main_clinic"
    const val TriageChat = "triage_chat"
    const val VirtualNurse = "virtual_nurse"
    const val DoctorVideo = "doctor_video"
    const val Emergency = "emergency"
    const val Notifications = "notifications"
    const val Profile = "profile"
    const val ProfileEdit = "profile_edit"
}
