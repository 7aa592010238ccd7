/*
 * Runs the full BiosphereHealthApp navigation graph on a plain ComponentActivity. A real
 * HealthAppViewModel talks to StandInServer, and most tests first create and sign in an account.
 * Tests move between routes through the captured NavHostController, act through visible text, and
 * check view-model state, started intents, cookies and the WebView lifecycle. Sign-in, triage
 * replies and profile saves complete asynchronously, so until polls a condition on the idle UI
 * thread every 20 ms for up to 20 s.
 */
package ai.biosphere.health.ui

import ai.biosphere.health.model.GeneralInfo
import ai.biosphere.health.navigation.BiosphereHealthApp
import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.ui.theme.BiosphereHealthTheme
import ai.biosphere.health.viewmodel.HealthAppViewModel
import ai.biosphere.health.viewmodel.ProfileSyncState
import ai.biosphere.stubs.hosts.Hosts
import ai.biosphere.stubs.server.StandInServer
import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

// The patient app as BiosphereHealthApp joins it: the real view model against the stand-in server.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class UiJoinAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * vm, nav and origin are set only by app(), so every test must call it before using go, send
     * or left.
     */
    private lateinit var vm: HealthAppViewModel
    private lateinit var nav: NavHostController
    private lateinit var origin: String

    /**
     * runOnIdle waits for the UI to go idle and evaluates the condition on the UI thread. The
     * check throws "timed out" once 20 s have passed.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!rule.runOnIdle(what)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * The server is started and then reset, so every test begins with empty server state. The
     * account is created during sign-in, and sign-in is requested before composition but awaited
     * after it.
     */
    private fun app(signIn: Boolean = true) {
        origin = StandInServer.start()
        StandInServer.reset()
        vm = HealthAppViewModel(rule.activity.application)
        if (signIn) vm.loginToPlatform("amal@ui.test", "secret123", createAccount = true)
        // The NavHostController made inside composition is kept so that go() can navigate from the
        // test.
        rule.setContent { nav = rememberNavController(); BiosphereHealthTheme { BiosphereHealthApp(nav, vm) } }
        if (signIn) until { vm.platformAuthenticated }
    }

    private fun go(route: String) {
        // Navigation must run on the UI thread, and waitForIdle lets the new destination compose
        // before the next step.
        rule.runOnUiThread { nav.navigate(route) }
        rule.waitForIdle()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun shown(text: String) = rule.onNodeWithText(text).assertExists()
    /**
     * Each successful send adds two messages, the user's text and the reply. The helper waits for
     * both and for triageBusy to clear.
     */
    private fun send(text: String) {
        val count = vm.triageMessages.size
        rule.runOnUiThread { vm.sendTriageMessage(text) }
        until { !vm.triageBusy && vm.triageMessages.size == count + 2 }
    }

    /**
     * Gives the node's left edge in root coordinates. Comparing it with half the width tells which
     * side a button sits on in left-to-right and right-to-left layouts.
     */
    private fun left(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left

    @Test
    fun languageCyclesEnglishArabicPersianRightToLeft() {
        // Stays signed out so the sign-in screen with its language buttons is shown.
        app(signIn = false)
        val half = rule.onRoot().fetchSemanticsNode().size.width / 2f
        shown("Sign in")
        // In English the Arabic button sits in the right half. Once a right-to-left language is
        // active, the next language button sits in the left half.
        assertTrue(left("العربية") > half)
        tap("العربية")
        shown("تسجيل الدخول")
        assertTrue(left("فارسی") < half)
        tap("فارسی")
        shown("ورود")
        assertTrue(left("English") < half)
        // A new LanguageController reads back the last choice, so the switch was persisted.
        assertEquals(AppLanguage.FA, LanguageController(rule.activity).language)
    }

    /**
     * The second triage message mentions chest pain and produces an emergency escalation
     * notification. Tapping an item must open its route. One notification is still unread
     * afterwards, and Mark read clears it and removes the button.
     */
    @Test
    fun notificationCentreListsMarksAndOpensRoute() {
        app()
        send("I have a fever")
        send("Now I have chest pain")
        go("notifications")
        shown("Emergency escalation")
        tap("Urgent clinical assessment")
        until { nav.currentDestination?.route == "emergency" }
        assertEquals(1, vm.unreadNotificationCount)
        // Pops back to the notification list before marking it read.
        rule.runOnUiThread { nav.popBackStack() }
        tap("Mark read")
        until { vm.unreadNotificationCount == 0 }
        rule.onNodeWithText("Mark read").assertDoesNotExist()
    }

    /**
     * The profile is saved and awaited until SAVED before the emergency screen opens, so the
     * shared Medical ID carries the name and blood group.
     */
    @Test
    fun emergencyDialsFindsHospitalAndSharesMedicalId() {
        app()
        rule.runOnUiThread { vm.saveGeneralInfo(GeneralInfo(fullName = "Amal Haddad", age = "41", bloodGroup = "O+")) }
        until { vm.profileSyncState == ProfileSyncState.SAVED }
        go("emergency")
        // Each tap below starts one activity, and nextStartedActivity returns them in launch
        // order.
        val started = shadowOf(rule.activity)
        tap("Open Emergency Dialer")
        assertEquals(Intent.ACTION_DIAL, started.nextStartedActivity.action)
        tap("Nearest Hospital")
        // The geo URI searches for a nearby hospital with a URL-encoded query.
        assertEquals("geo:0,0?q=hospital%20near%20me", started.nextStartedActivity.dataString)
        tap("Share Medical ID")
        // The started intent is a chooser, and the SEND intent with the Medical ID text is its
        // EXTRA_INTENT.
        val share = started.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Name: Amal Haddad") && text.contains("Blood group: O+"))
    }

    /**
     * Text fields are addressed by position: 0 is the name and 3 is the age. The first save with a
     * one-letter name is refused with the full-name message. Appending more text to the same field
     * lets the second save succeed and return to the profile route.
     */
    @Test
    fun profileEditShowsValidationThenSaves() {
        app()
        go("profile")
        tap("Edit Profile")
        val name = rule.onAllNodes(hasSetTextAction())[0]
        name.performTextInput("A")
        rule.onAllNodes(hasSetTextAction())[3].performTextInput("41")
        val save = rule.onNodeWithText("Save").performScrollTo()
        save.performClick()
        shown("Full name is required before saving your profile")
        name.performTextInput("mal Haddad")
        save.performClick()
        until { nav.currentDestination?.route == "profile" }
        shown("Amal Haddad")
        assertEquals("41", vm.generalInfo.age)
    }

    @Test
    fun arabicGenderChoiceIsSavedInEnglish() {
        app()
        go("profile")
        tap("AR")
        tap("تعديل الملف الشخصي")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Amal Haddad")
        rule.onAllNodes(hasSetTextAction())[3].performTextInput("41")
        tap("أفضل عدم الإفصاح")
        tap("أنثى")
        rule.onNodeWithText("حفظ").performScrollTo().performClick()
        until { nav.currentDestination?.route == "profile" }
        assertEquals("Female", vm.generalInfo.gender)
    }

    /**
     * Camera and microphone are granted before the video screen opens. The WebView is found by a
     * depth-first search of the window's views and must have loaded the server's virtual-doctor
     * page.
     */
    @Test
    fun doctorVideoOpensTelemedicinePageWithSessionCookies() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        app()
        go("doctor_video")
        // Returns the view itself if it is a WebView. Otherwise it searches the children of a
        // ViewGroup and returns the first WebView found.
        fun View.web(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.web() }
        val web = shadowOf(rule.activity.window.decorView.web())
        val url = web.lastLoadedUrl
        assertEquals("$origin/virtual-doctor", url)
        // The app marks the cookies Secure; Robolectric's cookie store hands those only to https URLs.
        val page = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the check needs a direct 200 response carrying the page.
        page.instanceFollowRedirects = false
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url.replace("http:", "https:")))
        assertEquals(200, page.responseCode)
        assertTrue(page.inputStream.reader().readText().contains("Virtual doctor"))
        // Leaving the route must destroy the WebView.
        rule.runOnUiThread { nav.popBackStack() }
        rule.waitForIdle()
        assertTrue(web.wasDestroyCalled())
    }

    /**
     * Text typed into the field and sent adds the user message and a reply. The next turn is
     * refused, and its error shows until Dismiss clears triageError.
     */
    @Test
    fun triageChatSendsTypedTextAndDismissesError() {
        app()
        go("triage_chat")
        rule.onNode(hasSetTextAction()).performTextInput("I have chest pain")
        rule.onNodeWithContentDescription("Send").performClick()
        // Two messages: the typed text and the server's reply.
        until { !vm.triageBusy && vm.triageMessages.size == 2 }
        shown("I have chest pain")
        // The reply text comes from the view model because the server produces it.
        shown(vm.triageMessages[1].text)
        // The emergency ended the session, so the next turn is refused and shown as an error.
        rule.onNode(hasSetTextAction()).performTextInput("Still there?")
        rule.onNodeWithContentDescription("Send").performClick()
        until { vm.triageError != null }
        shown(vm.triageError!!)
        tap("Dismiss")
        until { vm.triageError == null }
    }

    /**
     * A quick-reply button sends a message. The test waits until the reply text appears among the
     * texts given to Hosts.spoken().
     */
    @Test
    fun virtualNurseSpeaksTheReply() {
        app()
        go("virtual_nurse")
        tap("I have pain")
        until { !vm.triageBusy && vm.triageMessages.size == 2 }
        until { vm.triageMessages[1].text in Hosts.spoken() }
    }
}
