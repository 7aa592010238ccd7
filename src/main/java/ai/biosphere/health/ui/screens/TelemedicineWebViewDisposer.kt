/*
 * Used as a Compose disposable effect result: on disposal it stops, blanks, clears and destroys
 * any held WebView, then nulls the state so the destroyed view is not reused.
 */
package ai.biosphere.health.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class TelemedicineWebViewDisposer(
    private val webViewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        webViewState.value?.apply {
            stopLoading()
            loadUrl("about:blank")
            clearHistory()
            removeAllViews()
            destroy()
        }
        webViewState.value = null
    }
}
