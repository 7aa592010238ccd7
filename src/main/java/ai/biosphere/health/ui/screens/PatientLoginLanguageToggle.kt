package ai.biosphere.health.ui.screens

import ai.biosphere.health.ui.localization.LanguageController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps LanguageController.toggle as a no-argument function so the login screen can pass it as a
 * callback.
 */
internal class PatientLoginLanguageToggle(receiver: LanguageController) :
    FunctionReferenceImpl(0, receiver, LanguageController::class.java, "toggle", "toggle()V", 0),
    Function0<Any?> {
    fun toggleLanguage() {
        (receiver as LanguageController).toggle()
    }

    override fun invoke() {
        toggleLanguage()
    }
}
