/*
 * Shows a patient sign-in screen until the shared view model reports platform authentication, and
 * after that hosts every health screen in one navigation graph keyed by plain string routes. One
 * view model and one language controller are created here and passed to each destination, so all
 * screens read and change the same state. Screens never navigate on their own; they receive
 * callbacks that either push a route or pop the back stack.
 */
package ai.biosphere.health.navigation

import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.ui.screens.EmergencyScreen
import ai.biosphere.health.ui.screens.GeneralInfoScreen
import ai.biosphere.health.ui.screens.MainExperienceScreen
import ai.biosphere.health.ui.screens.MainProfileScreen
import ai.biosphere.health.ui.screens.NotificationCenterScreen
import ai.biosphere.health.ui.screens.PatientLoginScreen
import ai.biosphere.health.ui.screens.RealDoctorTelemedicineScreen
import ai.biosphere.health.ui.screens.TriageChatScreen
import ai.biosphere.health.ui.screens.VirtualNurseScreen
import ai.biosphere.health.viewmodel.HealthAppViewModel
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

/**
 * Both parameters have defaults, so a caller can pass none; viewModel() returns the instance held
 * by the current ViewModelStoreOwner, which is why every destination below sees the same patient
 * data.
 */
@Composable
fun BiosphereHealthApp(
    navController: NavHostController = rememberNavController(),
    viewModel: HealthAppViewModel = viewModel(),
) {
    val context = LocalContext.current
    // remember keeps a single LanguageController across recompositions instead of building a new
    // one from the context on each pass.
    val languageController = remember { LanguageController(context) }

    // While this flag reads false, only the login screen is composed and the navigation graph is
    // never built.
    if (!viewModel.platformAuthenticated) {
        PatientLoginScreen(
            viewModel = viewModel,
            languageController = languageController,
        )
        // Returning early keeps NavHost out of the composition, so no back stack exists until the
        // flag reads true on a later composition.
        return
    }

    // The graph starts on "main"; each navigate call below pushes a new entry, and each onBack
    // pops one, returning to whichever screen opened it.
    NavHost(
        navController = navController,
        startDestination = "main",
    ) {
        composable("main") {
            MainExperienceScreen(
                viewModel = viewModel,
                languageController = languageController,
                onNavigateToProfile = { navController.navigate("profile") },
                onNavigateToNotifications = { navController.navigate("notifications") },
                onNavigateToEmergency = { navController.navigate("emergency") },
                onNavigateToTriageChat = { navController.navigate("triage_chat") },
                onNavigateToVirtualNurse = { navController.navigate("virtual_nurse") },
                onNavigateToDoctorVideo = { navController.navigate("doctor_video") },
            )
        }
        // Same screen and callbacks as "main" but with initialWorkMode set to "clinic"; triage,
        // nurse, doctor and notification screens open this route, and each visit pushes another
        // entry rather than reusing "main".
        composable("main_clinic") {
            MainExperienceScreen(
                viewModel = viewModel,
                languageController = languageController,
                onNavigateToProfile = { navController.navigate("profile") },
                onNavigateToNotifications = { navController.navigate("notifications") },
                onNavigateToEmergency = { navController.navigate("emergency") },
                onNavigateToTriageChat = { navController.navigate("triage_chat") },
                onNavigateToVirtualNurse = { navController.navigate("virtual_nurse") },
                onNavigateToDoctorVideo = { navController.navigate("doctor_video") },
                initialWorkMode = "clinic",
            )
        }
        composable("profile_edit") {
            GeneralInfoScreen(
                value = viewModel.generalInfo,
                patientId = viewModel.patientId,
                syncState = viewModel.profileSyncState,
                syncMessage = viewModel.profileSyncMessage,
                languageController = languageController,
                onSave = { profile ->
                    viewModel.saveGeneralInfo(profile) {
                        // The pop runs only when saveGeneralInfo invokes this callback, so the
                        // edit screen stays open until the view model calls it.
                        navController.popBackStack()
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }
        composable("triage_chat") {
            TriageChatScreen(
                viewModel = viewModel,
                languageController = languageController,
                onBack = { navController.popBackStack() },
                onOpenClinic = { navController.navigate("main_clinic") },
            )
        }
        composable("virtual_nurse") {
            VirtualNurseScreen(
                viewModel = viewModel,
                languageController = languageController,
                onBack = { navController.popBackStack() },
                onOpenClinic = { navController.navigate("main_clinic") },
                onEmergency = { navController.navigate("emergency") },
            )
        }
        // This screen receives no view model, only the language controller and navigation
        // callbacks.
        composable("doctor_video") {
            RealDoctorTelemedicineScreen(
                languageController = languageController,
                onBack = { navController.popBackStack() },
                onOpenClinic = { navController.navigate("main_clinic") },
            )
        }
        composable("notifications") {
            NotificationCenterScreen(
                viewModel = viewModel,
                languageController = languageController,
                onBack = { navController.popBackStack() },
                onOpenRoute = { destination ->
                    when (destination) {
                        "triage" -> navController.navigate("triage_chat")
                        "doctor" -> navController.navigate("doctor_video")
                        "emergency" -> navController.navigate("emergency")
                        "clinic" -> navController.navigate("main_clinic")
                    }
                },
            )
        }
        // General info and vitals are read from the view model when this destination composes and
        // passed down as values.
        composable("emergency") {
            EmergencyScreen(
                generalInfo = viewModel.generalInfo,
                vitals = viewModel.vitals,
                languageController = languageController,
                onBack = { navController.popBackStack() },
                onTriage = { navController.navigate("triage_chat") },
                onDoctor = { navController.navigate("doctor_video") },
            )
        }
        composable("profile") {
            // onReset is bound straight to logoutPlatform and makes no navigation call; any return
            // to the login screen comes from the authentication check at the top of this function.
            MainProfileScreen(
                generalInfo = viewModel.generalInfo,
                patientId = viewModel.patientId,
                languageController = languageController,
                onEdit = { navController.navigate("profile_edit") },
                onReset = viewModel::logoutPlatform,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
