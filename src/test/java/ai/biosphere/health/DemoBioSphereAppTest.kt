package ai.biosphere.health

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A tall screen keeps every page's content inside the window, so taps land without scrolling.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class DemoBioSphereAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun at(title: String) = rule.onNodeWithContentDescription("BioSphere $title, mock health workflow demo").assertExists()
    private fun shown(text: String) = rule.onNodeWithText(text).assertExists()
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    private fun demoHandlesBack() = rule.runOnIdle { rule.activity.onBackPressedDispatcher.hasEnabledCallbacks() }
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    // Effects run on the test clock: this passes the welcome hold and the auto-return delay.
    private fun pass(millis: Long) = rule.mainClock.advanceTimeBy(millis)

    private fun open() {
        rule.setContent { BioSphereApp() }
        pass(1_000)
    }

    private fun signIn() {
        open()
        tap("Sign in")
        tap("Continue with sample account")
        at("Guide")
    }

    @Test
    fun welcomeWalksThroughEachTabAndBackUnwindsTheStack() {
        open()
        tap("Get started")
        listOf("Setup", "Privacy", "Demo calling", "Report handling").forEach { at(it); tap("Continue") }
        at("Permissions")
        tap("Open Guide")
        listOf("Care", "Watch", "Reports", "Profile").forEach { tap(it); at(it) }
        listOf("Reports", "Watch", "Care", "Guide", "Permissions").forEach { back(); at(it) }
        rule.onNodeWithContentDescription("Back").performClick()
        at("Report handling")
    }

    @Test
    fun bookingChoicesComeFromTheSampleDoctorsAndConfirmReturnsHome() {
        signIn()
        tap("Care")
        tap("Dermatology")
        shown("Dr. S. Patel · Fri 14 Nov 08:45")
        tap("Mon 17 Nov")
        tap("13:15")
        tap("In person")
        shown("Dr. S. Patel · Mon 17 Nov 13:15")
        shown("Riverside Skin Centre, 4 Mill Lane")
        tap("Confirm sample appointment")
        tap("Cancel")
        rule.onNodeWithText("Confirm request").assertDoesNotExist()
        tap("Confirm sample appointment")
        tap("Confirm request")
        pass(900)
        at("Navigation")
        pass(300)
        at("Guide")
    }

    @Test
    fun triageFormReviewEditAndConfirm() {
        signIn()
        tap("Start a triage report")
        rule.onNodeWithText("Describe your symptoms").performTextInput("Chest tightness")
        rule.onNodeWithText("When did symptoms start?").performTextInput("This morning")
        tap("Review report")
        shown("Chest tightness")
        tap("Edit report")
        tap("Review report")
        shown("This morning")
        tap("Confirm demo request")
        at("Navigation")
        pass(1_200)
        at("Guide")
    }

    @Test
    fun measurementSessionUpdatesTheHealthScore() {
        signIn()
        tap("Watch")
        tap("Start measurement")
        at("Care measurements")
        tap("In person")
        shown("Measure at the clinic with a nurse")
        tap("Begin session")
        at("Measurement session")
        tap("Measure Heart rate")
        shown("Heart rate · 72 bpm")
        tap("Save readings")
        at("Updated health score")
        tap("Health data")
        tap("Save sample PDF")
        shown("Sample PDF saved in the demo only")
    }

    @Test
    fun reportsSearchRecordsAndSendAMessage() {
        signIn()
        tap("Reports")
        field(0).performTextInput("blood")
        shown("Blood test")
        rule.onNodeWithText("ECG report").assertDoesNotExist()
        field(0).performTextInput("x")
        tap("No matching records")
        shown("No reports yet")
        back()
        field(1).performTextInput("Hello doctor")
        tap("Send sample message")
        // The sent line shows it once; the composer is cleared.
        rule.onAllNodesWithText("Hello doctor").assertCountEquals(1)
    }

    @Test
    fun questionButtonStaysOffForBlankInput() {
        signIn()
        val send = rule.onNodeWithText("Send sample question")
        send.assertIsNotEnabled()
        rule.onNodeWithText("Ask about this demo").performTextInput("   ")
        send.assertIsNotEnabled()
        rule.onNodeWithText("Ask about this demo").performTextClearance()
        rule.onNodeWithText("Ask about this demo").performTextInput("What is in Records?")
        send.assertIsEnabled().performClick()
        rule.onNodeWithText("Sample response", substring = true).assertExists()
    }

    @Test
    fun incomingCallOpensTheVideoRoom() {
        signIn()
        tap("Appointment reminder")
        at("Appointment reminder")
        shown("Dr. A. Morgan")
        tap("Answer")
        shown("No live connection")
        tap("Send visit details")
        at("Reports")
        back()
        tap("Leave")
        at("Care")
        tap("Join video demo")
        shown("Video visit · Demo room")
    }

    @Test
    fun roleSwitchReachesDoctorAndAdminConsoles() {
        signIn()
        tap("Profile")
        tap("Doctor")
        at("Doctor console")
        tap("Requests")
        tap("Alex Morgan · Triage")
        at("Triage review")
        tap("Mark reviewed")
        pass(1_200)
        at("Guide")
        tap("Account")
        tap("Admin")
        tap("Admin console")
        tap("Doctor approvals")
        at("Review queue")
        tap("Approve sample")
        shown("Approved")
    }

    @Test
    fun tabHopReplacesOnlyAtASingleEntryTabRoot() {
        signIn()
        tap("Care")
        assertEquals(true, demoHandlesBack())
        back()
        at("Guide")
        tap("Profile")
        tap("Patient")
        at("Guide")
        tap("Care")
        at("Care")
        assertEquals(false, demoHandlesBack())
    }

    @Test
    fun backAtTheRootKeepsTheRoute() {
        signIn()
        tap("Profile")
        tap("Doctor")
        rule.onNodeWithContentDescription("Back").performClick()
        at("Doctor console")
        assertEquals(false, demoHandlesBack())
    }
}
