/*
 * Shows a full-screen explanation of which health data the app reads, and states that it does not
 * write those measurements back. The screen closes when the user taps the single button. Inside
 * the app theme, one LanguageController supplies two things: the language used to pick Arabic or
 * English text, and the layout direction given to every child. The screen stores nothing and
 * returns no result.
 */
package ai.biosphere.health

import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.ui.theme.BiosphereHealthTheme
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BiosphereHealthTheme {
                // remember keeps the same LanguageController across recompositions, so the
                // language and direction stay fixed while the screen is shown instead of being
                // rebuilt on every redraw.
                val languageController = remember { LanguageController(this) }
                // Providing LocalLayoutDirection here makes Alignment.Start and the text follow
                // the controller's direction, so with a right-to-left direction the column hugs
                // the right edge.
                CompositionLocalProvider(LocalLayoutDirection provides languageController.layoutDirection) {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        Column(
                            modifier = Modifier.fillMaxSize().padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The heading shows the Arabic string only when the language equals
                            // AppLanguage.AR; every other language value falls through to English.
                            Text(
                                if (languageController.language == AppLanguage.AR) {
                                    "استخدام بيانات الصحة"
                                } else {
                                    "How BioSphere uses health data"
                                },
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            Spacer(Modifier.height(16.dp))
                            // The body uses the same language test as the heading, so both texts
                            // always switch together.
                            Text(
                                if (languageController.language == AppLanguage.AR) {
                                    "يقرأ BioSphere فقط بيانات الصحة التي تسمح بها، مثل معدل ضربات القلب والأكسجين وضغط الدم والخطوات ومعدل التنفس ومدة النوم، لعرض حالتك واتجاهاتك داخل التطبيق. لا يكتب التطبيق هذه القياسات إلى Health Connect في هذه المرحلة. يمكنك إلغاء الصلاحيات في أي وقت من إعدادات Health Connect."
                                } else {
                                    "BioSphere reads only the health data you allow, such as heart rate, blood oxygen, blood pressure, steps, respiratory rate and sleep duration, to show your current status and trends inside the app. BioSphere does not write these measurements to Health Connect in this phase. You can revoke access at any time in Health Connect settings."
                                },
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Spacer(Modifier.height(22.dp))
                            // Calling finish() ends this activity without setting a result, so the
                            // caller gets no signal about what the user did here.
                            Button(onClick = { finish() }) {
                                Text(
                                    if (languageController.language == AppLanguage.AR) "تم" else "Done",
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
