/*
 * Gives each install one random UUID token, kept in private preferences under a fixed key. init
 * must run before instance, because store is lateinit and reading it earlier throws.
 */
package app.session

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** Keeps the install's token: made on first use and stored in the app's preferences. */
class SessionStore private constructor(private val prefs: SharedPreferences) {

    /**
     * A missing token is made and saved with apply, so every later call returns the same string.
     */
    fun accessToken(): String = prefs.getString(KEY_TOKEN, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_TOKEN, it).apply() }

    companion object {
        private const val KEY_TOKEN = "access_token"
        private lateinit var store: SessionStore

        fun init(context: Context) {
            store = SessionStore(context.applicationContext.getSharedPreferences("hs_beacon_session", Context.MODE_PRIVATE))
        }

        fun instance(): SessionStore = store
    }
}
