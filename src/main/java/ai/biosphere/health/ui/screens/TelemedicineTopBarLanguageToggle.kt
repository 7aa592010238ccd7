package ai.biosphere.health.ui.screens

import ai.biosphere.health.ui.localization.LanguageController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps LanguageController.toggle as a no-argument callback for the telemedicine top bar.
 */
internal class TelemedicineTopBarLanguageToggle(receiver: LanguageController) :
    FunctionReferenceImpl(0, receiver, LanguageController::class.java, "toggle", "toggle()V", 0),
    Function0<Any?> {
    fun toggleLanguage() {
        (receiver as LanguageController).toggle()
    }

    override fun invoke() {
        toggleLanguage()
    }
}
