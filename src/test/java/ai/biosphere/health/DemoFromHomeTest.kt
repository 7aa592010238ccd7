package ai.biosphere.health

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoFromHomeTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeOpensTheDemoAndBackLeavesItFromItsRoot() {
        rule.onNodeWithText("Demo").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Get started").performClick()
        rule.onNodeWithContentDescription("BioSphere Setup, mock health workflow demo").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("BioSphere BioSphere, mock health workflow demo").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Patient app").assertExists()
    }
}
