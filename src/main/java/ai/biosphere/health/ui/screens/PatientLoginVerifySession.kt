package ai.biosphere.health.ui.screens

import ai.biosphere.health.viewmodel.HealthAppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Exposes HealthAppViewModel.verifyPlatformSession as a no-argument callback that always verifies
 * on the view model given here.
 */
internal class PatientLoginVerifySession(receiver: HealthAppViewModel) :
    FunctionReferenceImpl(0, receiver, HealthAppViewModel::class.java, "verifyPlatformSession", "verifyPlatformSession()V", 0),
    Function0<Any?> {
    fun verifySession() {
        (receiver as HealthAppViewModel).verifyPlatformSession()
    }

    override fun invoke() {
        verifySession()
    }
}
