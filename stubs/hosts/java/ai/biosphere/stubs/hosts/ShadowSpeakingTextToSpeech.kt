// Stand-in for the phone's text-to-speech engine: Robolectric's shadow, plus an engine that finishes
// its setup (onInit SUCCESS on the main looper) and a record of all that is spoken (Hosts.spoken).
package ai.biosphere.stubs.hosts

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

@Implements(TextToSpeech::class)
class ShadowSpeakingTextToSpeech : ShadowTextToSpeech() {
    @Implementation
    override fun __constructor__(
        context: Context,
        listener: TextToSpeech.OnInitListener?,
        engine: String?,
        packageName: String?,
        useFallback: Boolean,
    ) {
        Hosts.fresh()
        super.__constructor__(context, listener, engine, packageName, useFallback)
        if (listener != null) Handler(Looper.getMainLooper()).post { if (!isShutdown) listener.onInit(TextToSpeech.SUCCESS) }
    }

    @Implementation
    override fun speak(text: CharSequence?, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
        Hosts.spoken += text.toString()
        return super.speak(text, queueMode, params, utteranceId)
    }
}
