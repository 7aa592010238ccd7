/*
 * Launches PermissionsRationaleActivity after storing a language in the "biosphere_language"
 * preferences. It checks the title, where the Done button sits, and that tapping it finishes the
 * activity. openAndClose returns the button's right edge as a fraction of the root width. Below
 * 0.5 means the button is on the left in English, and above 0.9 means it sits at the far right in
 * Arabic.
 */
package ai.biosphere.health.ui

import ai.biosphere.health.PermissionsRationaleActivity
import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Health Connect's rationale screen, in the language the app last chose; Done closes it.
@RunWith(RobolectricTestRunner::class)
class UiJoinRationaleTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun openAndClose(language: String, title: String, done: String): Float {
        // commit() writes synchronously, so the stored language is saved before the activity
        // launches and reads it.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("biosphere_language", Context.MODE_PRIVATE)
            .edit().putString("language", language).commit()
        // ActivityScenario launches the activity itself, which is why the compose rule is the
        // empty kind.
        val scenario = ActivityScenario.launch(PermissionsRationaleActivity::class.java)
        rule.onNodeWithText(title).assertExists()
        val right = rule.onNodeWithText(done).fetchSemanticsNode().boundsInRoot.right / rule.onRoot().fetchSemanticsNode().size.width
        rule.onNodeWithText(done).performClick()
        // Done must finish the activity.
        scenario.onActivity { assertTrue(it.isFinishing) }
        return right
    }

    @Test
    fun englishRationaleClosesOnDone() {
        assertTrue(openAndClose("en", "How BioSphere uses health data", "Done") < 0.5f)
    }

    @Test
    fun arabicRationaleIsRightToLeftAndClosesOnDone() {
        assertTrue(openAndClose("ar", "استخدام بيانات الصحة", "تم") > 0.9f)
    }
}
