/*
 * Keeps auth tokens, an access expiry time and cached emails in a private plain preferences file,
 * and remembered login credentials in an encrypted preferences file opened on first use. The
 * encrypted file is opened once per process and shared by all instances; if opening throws,
 * credential reads fall back to false, null or the last entered email while token storage keeps
 * working. clear empties only the plain file, clearCredentials only the encrypted one, and
 * clearAll both.
 */
package me.minebex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * 토큰 + 이메일 캐시 저장소. 토큰은 SharedPreferences(MODE_PRIVATE),
 * 로그인 자격증명은 EncryptedSharedPreferences 에 보관한다.
 *
 * - accessToken/idToken/refreshToken 을 보관한다.
 * - isLoggedIn() 은 accessToken 존재 여부로 판단.
 */
class TokenStore(context: Context) {

    private val app = context.applicationContext
    private val prefs: SharedPreferences =
        app.getSharedPreferences(PREFS_AUTH, Context.MODE_PRIVATE)

    // 암호화 저장소는 처음 쓸 때 연다. 초기화 실패 시 null.
    private val securePrefs: SharedPreferences? by lazy { openSecurePrefs(app) }

    // ===== 토큰 (평문 prefs) =====
    var accessToken: String?
        get() = prefs.getString("accessToken", null)
        set(value) = prefs.edit().putString("accessToken", value).apply()

    var idToken: String?
        get() = prefs.getString("idToken", null)
        set(value) = prefs.edit().putString("idToken", value).apply()

    var refreshToken: String?
        get() = prefs.getString("refreshToken", null)
        set(value) = prefs.edit().putString("refreshToken", value).apply()

    /** 이메일 캐시. */
    var email: String?
        get() = prefs.getString("email", null)
        set(value) = prefs.edit().putString("email", value).apply()

    val isLoggedIn: Boolean
        get() = !accessToken.isNullOrEmpty()

    /** 토큰을 한 번에 저장. expiresInSec 이 있으면 그만큼 뒤의 만료시각을 기록. */
    fun saveTokens(
        access: String?,
        id: String?,
        refresh: String?,
        expiresInSec: Int?,
    ) {
        // Null arguments leave stored values alone, so a response lacking a token keeps the old
        // one; an empty refresh token is also skipped, but empty access or id strings are written.
        prefs.edit().apply {
            if (access != null) putString("accessToken", access)
            if (id != null) putString("idToken", id)
            if (!refresh.isNullOrEmpty()) putString("refreshToken", refresh)
            if (expiresInSec != null && expiresInSec > 0) {
                // Multiplying by 1000L widens to Long first, so 3600 s becomes 3,600,000 ms added
                // to now without Int overflow.
                putLong("accessExpiresAt", System.currentTimeMillis() + expiresInSec * 1000L)
            }
        }.apply()
    }

    // ===== 로그인 자격증명 (암호화 prefs) =====
    val rememberMe: Boolean
        get() = securePrefs?.getBoolean(KEY_REMEMBER, false) ?: false

    /** 저장된 이메일. 암호화 저장소에 없으면 마지막 입력 이메일. */
    val savedEmail: String?
        get() = securePrefs?.getString(KEY_EMAIL, null) ?: prefs.getString("lastEmail", null)

    val savedPassword: String?
        get() = securePrefs?.getString(KEY_PASSWORD, null)

    /** 토큰만 비우고 자격증명은 보존. */
    fun clear() {
        // This also removes lastEmail, the email cache and accessExpiresAt, since they share the
        // plain file.
        prefs.edit().clear().apply()
    }

    val secureStorageAvailable: Boolean get() = securePrefs != null

    fun saveCredentials(email: String, password: String, remember: Boolean) {
        prefs.edit().putString("lastEmail", email).apply()
        // Without encrypted storage only lastEmail is kept, so the password is never written to
        // the plain file.
        val s = securePrefs ?: return
        if (remember) {
            s.edit()
                .putBoolean(KEY_REMEMBER, true)
                .putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, password)
                .apply()
        } else {
            // Unticking remember wipes the whole encrypted file, including any email and password
            // saved earlier.
            s.edit().clear().apply()
        }
    }

    fun clearCredentials() {
        securePrefs?.edit()?.clear()?.apply()
    }

    // ===== 통합 로그아웃 =====
    fun clearAll() { clear(); clearCredentials() }

    companion object {
        private const val TAG = "TokenStore"
        private const val PREFS_AUTH = "footairun_auth"
        private const val PREFS_CRED = "footairun_cred"
        private const val KEY_REMEMBER = "remember"
        private const val KEY_EMAIL = "email"
        private const val KEY_PASSWORD = "password"

        /**
         * Shared by every TokenStore instance; once initFailed is set it stays set for the process
         * and opening is not retried.
         */
        @Volatile private var cached: SharedPreferences? = null
        @Volatile private var initFailed = false

        private fun openSecurePrefs(app: Context): SharedPreferences? {
            cached?.let { return it }
            if (initFailed) return null
            return synchronized(this) {
                // Rechecked under the lock because another thread may have finished opening or
                // failing while this one waited.
                cached?.let { return@synchronized it }
                if (initFailed) return@synchronized null
                try {
                    val key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                    EncryptedSharedPreferences.create(
                        PREFS_CRED, key, app,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                    ).also { cached = it }
                } catch (t: Throwable) {
                    Log.w(TAG, "암호화 저장소를 초기화할 수 없습니다: ${t.message}")
                    initFailed = true
                    null
                }
            }
        }
    }
}
