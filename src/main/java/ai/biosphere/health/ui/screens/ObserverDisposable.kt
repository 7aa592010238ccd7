/*
 * Lets a Compose DisposableEffect remove a lifecycle observer from its owner when the effect
 * leaves composition or restarts on changed keys.
 */
package ai.biosphere.health.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
