/*
 * Keeps login state: tokens, email and expiry go in a private preferences file, while the saved
 * password goes in a separate encrypted file that is opened on first use. saveTokens writes a
 * login or refresh response in one batch, isAccessExpiringSoon checks the stored expiry against
 * the clock, and clear wipes both files.
 */
package me.minebex.shared.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Persists auth tokens in SharedPreferences and the saved password in EncryptedSharedPreferences.
 */
class TokenStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("footairun_auth", Context.MODE_PRIVATE)

    // Opened on first use; null when the keystore is unavailable, and then no password is kept.
    private val securePrefs: SharedPreferences? by lazy {
        try {
            EncryptedSharedPreferences.create(
                "footairun_auth_secure", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                context.applicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (_: Exception) {
            null
        }
    }

    var accessToken: String?
        get() = prefs.getString("accessToken", null)
        set(v) = prefs.edit().putString("accessToken", v).apply()

    var idToken: String?
        get() = prefs.getString("idToken", null)
        set(v) = prefs.edit().putString("idToken", v).apply()

    var refreshToken: String?
        get() = prefs.getString("refreshToken", null)
        set(v) = prefs.edit().putString("refreshToken", v).apply()

    var email: String?
        get() = prefs.getString("email", null)
        set(v) = prefs.edit().putString("email", v).apply()

    var savedPassword: String?
        get() = securePrefs?.getString("savedPassword", null)
        set(v) { securePrefs?.edit()?.putString("savedPassword", v)?.apply() }

    /** Absolute access-token expiry (epoch ms), or 0 if unknown. */
    var accessExpiresAt: Long
        get() = prefs.getLong("accessExpiresAt", 0L)
        set(v) = prefs.edit().putLong("accessExpiresAt", v).apply()

    /**
     * Only the access token counts here, and an empty string counts as logged out whatever the
     * expiry says.
     */
    val isLoggedIn: Boolean get() = !accessToken.isNullOrEmpty()

    fun isAccessExpiringSoon(skewMs: Long = 60_000L): Boolean {
        val exp = accessExpiresAt
        // With the default 60_000 ms skew and an expiry of 1_000_000, this turns true from 940_000
        // on; an unknown expiry of 0 never reports as expiring.
        return exp > 0L && System.currentTimeMillis() + skewMs >= exp
    }

    fun saveTokens(access: String?, id: String?, refresh: String?, expiresInSec: Int?) {
        val e = prefs.edit()
        access?.let { e.putString("accessToken", it) }
        id?.let { e.putString("idToken", it) }
        // A null access or id token leaves the stored one in place, and an empty refresh token is
        // skipped too, so a refresh response without one keeps the old token.
        if (!refresh.isNullOrEmpty()) e.putString("refreshToken", refresh)
        if (expiresInSec != null && expiresInSec > 0)
            // Seconds are widened to Long before multiplying, so 3600 becomes now + 3_600_000 ms;
            // a null or non-positive value keeps the old expiry.
            e.putLong("accessExpiresAt", System.currentTimeMillis() + expiresInSec * 1000L)
        e.apply()
    }

    fun saveCredentials(email: String?, password: String?) {
        prefs.edit().putString("email", email).apply()
        // If the encrypted file could not be opened, the email is still stored but the password is
        // dropped without error.
        savedPassword = password
    }

    fun clear() { prefs.edit().clear().apply(); securePrefs?.edit()?.clear()?.apply() }
}
