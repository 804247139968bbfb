/*
 * Tests how the shared API client handles authentication against a MockWebServer, with tokens in a
 * TokenStore backed by the shadowed keystore. On a 401 the client tries one token refresh and
 * retries the original call once. If refresh is refused it logs in with the saved credentials. A
 * second 401 is passed to the caller as an HttpException. Calls to the auth endpoints themselves
 * are never retried.
 */
package me.minebex.shared.network

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import me.minebex.shared.data.TokenStore
import me.minebex.shared.Keystore
import me.minebex.shared.json
import me.minebex.shared.startBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Keystore::class, Keystore.Key::class], instrumentedPackages = ["androidx.security.crypto"])
class ApiClientTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = startBackend()
    private val store = TokenStore(ctx)

    @After fun stop() = server.shutdown()

    /**
     * Order of the queued replies: the call gets 401 with "old", the refresh posts r1 and gets
     * "new" and r2, and the retry succeeds.
     */
    @Test fun bearerOnEachCallAndOneRefreshThenOneRetryOn401() = runBlocking {
        store.saveTokens("old", null, "r1", 3600)
        server.enqueue(json("", 401))
        server.enqueue(json("""{"accessToken":"new","refreshToken":"r2","expiresIn":3600}"""))
        server.enqueue(json("""{"matches":[]}"""))
        ApiClient.get(ctx).listMatches(null, null)

        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/auth/refresh", refresh.path)
        // The refresh request carries only the stored refresh token, as exact JSON.
        assertEquals("""{"refreshToken":"r1"}""", refresh.body.readUtf8())
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals("new", store.accessToken)
        // Both new tokens are saved, so the next refresh would send r2.
        assertEquals("r2", store.refreshToken)
    }

    /**
     * Order: 401, refresh 400, login with the saved e-mail and password, then a retry that gets
     * 401 again. The client stops there instead of starting another refresh cycle.
     */
    @Test fun refreshFailsThenSavedPasswordLogsInAndSecond401IsReturned() = runBlocking {
        store.saveTokens("old", null, "r1", 3600)
        store.saveCredentials("a@b.c", "pw")
        server.enqueue(json("", 401))
        server.enqueue(json("", 400)) // refresh refused
        // The login reply has only an access token. That is enough for the retry.
        server.enqueue(json("""{"accessToken":"byPw"}"""))
        server.enqueue(json("", 401)) // the one retry fails too
        try {
            ApiClient.get(ctx).listMatches(null, null)
            fail("second 401 must reach the caller")
        } catch (e: HttpException) {
            assertEquals(401, e.code())
        }
        // Skips the original call and the refused refresh.
        server.takeRequest(); server.takeRequest()
        val login = server.takeRequest()
        assertEquals("/api/auth/login", login.path)
        assertEquals("""{"email":"a@b.c","password":"pw"}""", login.body.readUtf8())
        assertEquals("Bearer byPw", server.takeRequest().getHeader("Authorization"))
        // Exactly four requests: there was one retry and nothing more.
        assertEquals(4, server.requestCount)
    }

    /**
     * A 401 from login is taken as a failed sign-in, not an expired session. Even with a refresh
     * token stored, only the one request goes out.
     */
    @Test fun authPathsAreNotRetried() = runBlocking {
        store.saveTokens("old", null, "r1", 3600)
        server.enqueue(json("", 401))
        try {
            ApiClient.get(ctx).login(LoginRequest("a@b.c", "bad"))
            fail("a failed login throws")
        } catch (e: HttpException) {
            assertEquals(401, e.code())
        }
        assertEquals(1, server.requestCount)
    }
}
