/*
 * Tests AuthManager against a MockWebServer, with the Keystore shadows turning the encrypted store
 * into a plain SharedPreferences file of the same name. One test covers what a successful login
 * saves and what sign-out clears. The others cover token refresh: within the expiry skew, and
 * falling back to the saved password once refresh is refused.
 */
package me.minebex.shared.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.minebex.shared.Keystore
import me.minebex.shared.json
import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.LoginResponse
import me.minebex.shared.startBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Keystore::class, Keystore.Key::class], instrumentedPackages = ["androidx.security.crypto"])
class AuthManagerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * This must be created before auth: startBackend clears the cached ApiClient, so ApiClient.get
     * below makes a fresh client for this context.
     */
    private val server = startBackend()
    private val store = TokenStore(ctx)
    private val auth = AuthManager(ctx, ApiClient.get(ctx))

    @After fun stop() = server.shutdown()

    @Test fun loginSuccessKeepsThePasswordOnlyWhenRemembered() {
        // With remember false the e-mail and the tokens are kept, but not the password.
        auth.onLoginSuccess(LoginResponse("a", "i", "r", 3600, "Bearer"), "a@b.c", "pw", remember = false)
        assertEquals("a@b.c", store.email)
        assertNull(store.savedPassword)
        assertTrue(store.isLoggedIn)
        auth.onLoginSuccess(LoginResponse("a", "i", "r", 3600, "Bearer"), "a@b.c", "pw", remember = true)
        assertEquals("pw", store.savedPassword)
        // Only the encrypted store holds it, and signing out drops it too.
        assertFalse(ctx.getSharedPreferences("footairun_auth", Context.MODE_PRIVATE).all.containsValue("pw"))
        store.clear()
        assertNull(store.savedPassword)
    }

    @Test fun ensureSessionRefreshesAnExpiringToken() = runBlocking {
        store.saveTokens("old", null, "r1", 30) // inside the 60 s skew
        server.enqueue(json("""{"accessToken":"new","expiresIn":3600}"""))
        // The refresh reply has no refreshToken, and the session still counts as valid.
        assertTrue(auth.ensureSession())
        assertEquals("/api/auth/refresh", server.takeRequest().path)
        assertEquals("new", store.accessToken)
        assertTrue(auth.ensureSession()) // fresh now: no call
        // Only the one refresh reached the server, so the second ensureSession used the stored
        // token.
        assertEquals(1, server.requestCount)
    }

    @Test fun refreshNowFallsBackToTheSavedPasswordElseFails() = runBlocking {
        store.saveTokens("old", null, "r1", 30)
        server.enqueue(json("", 401))
        // A 401 on refresh with no stored credentials gives false rather than an exception.
        assertFalse(auth.refreshNow()) // refresh refused, no saved password
        store.saveCredentials("a@b.c", "pw")
        server.enqueue(json("", 401))
        // After the second refresh 401, a login with the saved e-mail and password gets this
        // token.
        server.enqueue(json("""{"accessToken":"byPw","expiresIn":3600}"""))
        assertTrue(auth.refreshNow())
        assertEquals("byPw", store.accessToken)
        // Refresh, then refresh, then login: the first refreshNow call made no login attempt.
        assertEquals(listOf("/api/auth/refresh", "/api/auth/refresh", "/api/auth/login"),
            List(3) { server.takeRequest().path })
    }
}
