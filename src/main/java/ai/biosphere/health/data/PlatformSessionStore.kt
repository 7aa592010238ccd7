package ai.biosphere.health.data

import android.content.Context
import org.json.JSONObject

/**
 * The platform session: the cookies the patient API sets (the auth cookie `biosphere_auth` and the
 * CSRF cookie `biosphere_csrf`), kept in SharedPreferences so that every instance and a restart
 * see the same session.
 */
class PlatformSessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("biosphere_session", Context.MODE_PRIVATE)

    val hasSession: Boolean
        get() = cookies().has(AUTH_COOKIE)

    val cookieHeader: String?
        get() = cookies().let { cookies -> cookies.keys().asSequence().joinToString("; ") { "$it=${cookies.getString(it)}" } }.ifBlank { null }

    val csrfToken: String?
        get() = cookies().optString(CSRF_COOKIE).ifBlank { null }

    /**
     * Each header is one `Set-Cookie` value. A later value replaces an earlier cookie of the same
     * name; an empty value or `Max-Age` of 0 or less removes it.
     */
    @Synchronized
    fun updateFromSetCookieHeaders(headers: List<String>) {
        if (headers.isEmpty()) return
        val cookies = cookies()
        headers.forEach { header ->
            val parts = header.split(';').map { it.trim() }
            val name = parts.first().substringBefore('=', "").trim()
            if (name.isEmpty()) return@forEach
            val value = parts.first().substringAfter('=').trim()
            val expired = parts.drop(1).any {
                it.startsWith("max-age=", ignoreCase = true) && (it.substringAfter('=').toLongOrNull() ?: 1L) <= 0L
            }
            if (value.isEmpty() || expired) cookies.remove(name) else cookies.put(name, value)
        }
        prefs.edit().putString(KEY_COOKIES, cookies.toString()).commit()
    }

    @Synchronized
    fun clear() {
        prefs.edit().remove(KEY_COOKIES).commit()
    }

    private fun cookies(): JSONObject = JSONObject(prefs.getString(KEY_COOKIES, null) ?: "{}")

    companion object {
        const val AUTH_COOKIE = "biosphere_auth"
        const val CSRF_COOKIE = "biosphere_csrf"
        private const val KEY_COOKIES = "cookies"
    }
}
