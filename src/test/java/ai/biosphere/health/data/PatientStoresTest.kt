/*
 * Tests three patient stores on the Robolectric application. New instances built on the same
 * context read what an earlier instance wrote, which checks that the data persists across
 * instances.
 */
package ai.biosphere.health.data

import ai.biosphere.health.model.BioSphereNotification
import ai.biosphere.health.model.GeneralInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PatientStoresTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test fun profileStoreReportsAnAccountChange() {
        val store = ProfileStore(app)
        val installation = store.installationId
        // bindIdentity returns false on a first binding and on re-binding the same ids. It returns
        // true when switching to another patient, and that switch drops the previous patient's
        // cached profile.
        assertFalse(store.bindIdentity("p1", "u1"))
        store.saveProfile(GeneralInfo(fullName = "Ann", allergies = listOf("Penicillin")), "p1", "u1")
        assertFalse(store.bindIdentity("p1", "u1"))
        assertEquals(listOf("Penicillin"), ProfileStore(app).loadCachedProfile("p1")?.allergies)
        assertNull(store.loadCachedProfile("p2"))
        assertTrue(store.bindIdentity("p2", "u2"))
        assertNull(store.loadCachedProfile("p1"))
        store.clearPatientData()
        // After clearPatientData, binding acts as a first binding again, while installationId
        // survives the clear.
        assertFalse(store.bindIdentity("p3", "u3"))
        assertEquals(installation, ProfileStore(app).installationId)
    }

    @Test fun notificationStoreRules() {
        // The same text fills both body fields, so bodyEn can be checked, and `at` sets the order.
        fun item(id: String, body: String, at: Long) = BioSphereNotification(id, "T", "T", body, body, at, sourceRoute = "clinic")
        val store = NotificationStore(app)
        store.bindIdentity("p1")
        store.upsert(item("a", "one", 1))
        store.upsert(item("b", "two", 2))
        // Newest first: "b" at 2 comes before "a" at 1.
        assertEquals(listOf("b", "a"), store.load().map { it.id })
        store.markRead("a")
        store.upsert(item("a", "one", 3))
        // Re-upserting with an unchanged body keeps the read flag.
        assertTrue(store.load().single { it.id == "a" }.read)
        // With update=false, an existing item keeps its stored content.
        store.upsert(item("a", "changed", 4), update = false)
        assertEquals("one", store.load().single { it.id == "a" }.bodyEn)
        store.upsert(item("a", "changed", 5))
        // A changed body makes the item unread again.
        assertFalse(store.load().single { it.id == "a" }.read)
        store.markAllRead()
        assertTrue(NotificationStore(app).load().all { it.read && it.sourceRoute == "clinic" })
        assertTrue(store.contains("b"))
        store.bindIdentity("p2")
        // Binding another patient hides the first patient's notifications.
        assertFalse(store.contains("b"))
    }

    @Test fun sessionStoreKeepsCookiesFromSetCookieHeaders() {
        val store = PlatformSessionStore(app)
        // Only name=value is kept from each header, and the cookie header joins the pairs with ";
        // ".
        store.updateFromSetCookieHeaders(listOf("biosphere_auth=abc; Path=/; HttpOnly", "biosphere_csrf=t1; Path=/"))
        val other = PlatformSessionStore(app)
        assertTrue(other.hasSession)
        assertEquals("biosphere_auth=abc; biosphere_csrf=t1", other.cookieHeader)
        // An empty value with Max-Age=0 removes the auth cookie, ending the session, while csrf is
        // replaced. `other` sees both changes without being reloaded.
        store.updateFromSetCookieHeaders(listOf("biosphere_csrf=t2", "biosphere_auth=; Max-Age=0"))
        assertFalse(other.hasSession)
        assertEquals("t2", other.csrfToken)
        store.clear()
        assertNull(other.cookieHeader)
    }
}
