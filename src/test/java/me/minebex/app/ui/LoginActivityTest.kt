/*
 * Drives LoginActivity against the backend from startBackend. Empty fields are refused on the
 * device. A good login stores tokens in TokenStore, sends the access token to the watch through a
 * mocked Wearable DataClient and opens MainActivity. A 401 shows a message and leads on to the
 * confirmation step. Tokens already stored send the screen straight on to MainActivity.
 */
package me.minebex.app.ui

import android.app.Application
import android.content.Context
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import me.minebex.app.awaitMain
import me.minebex.app.bound
import me.minebex.app.databinding.ActivityLoginBinding
import me.minebex.app.data.TokenStore
import me.minebex.shared.json
import me.minebex.shared.startBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign in (SCOPE job 1). */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = startBackend()

    @After fun stop() = server.shutdown()

    @Test fun loginSavesTokensPushesThemToTheWatchAndOpensTheList() {
        val dataClient = mock(DataClient::class.java)
        // The static mock is closed when use ends, so it does not outlive this test.
        mockStatic(Wearable::class.java).use { wear ->
            wear.`when`<DataClient> { Wearable.getDataClient(any(Context::class.java)) }.thenReturn(dataClient)
            // This is the only queued answer; the refused first click must not use it.
            server.enqueue(json("""{"accessToken":"a1","idToken":"i1","refreshToken":"r1","expiresIn":3600}"""))
            val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val b = screen.bound(ActivityLoginBinding::bind)
            // No keystore under Robolectric: remember-me is off and the hint says why.
            assertEquals(View.VISIBLE, b.tvRememberHint.visibility)
            assertTrue(!b.cbRemember.isEnabled)

            // With both fields empty, each input layout shows its error and no request is sent.
            b.btnLogin.performClick()
            assertEquals("이메일을 입력해 주세요.", b.tilEmail.error)
            assertEquals("비밀번호를 입력해 주세요.", b.tilPassword.error)
            assertEquals(0, server.requestCount)

            // The surrounding spaces are trimmed: the request body and the stored email both hold
            // the bare address.
            b.etEmail.setText(" kim@test.kr ")
            b.etPassword.setText("pass1234")
            b.btnLogin.performClick()
            // The next screen opens only after the login answer comes back off the main thread,
            // hence the wait.
            val next = awaitMain { shadowOf(app).nextStartedActivity }
            assertEquals(MainActivity::class.java.name, next.component?.className)
            assertEquals("""{"email":"kim@test.kr","password":"pass1234"}""", server.takeRequest().body.readUtf8())
            val store = TokenStore(app)
            assertEquals(listOf("a1", "i1", "r1", "kim@test.kr"),
                listOf(store.accessToken, store.idToken, store.refreshToken, store.email))

            val sent = ArgumentCaptor.forClass(PutDataRequest::class.java)
            verify(dataClient).putDataItem(sent.capture())
            assertEquals("/footairun/auth", sent.value.uri.path)
            // The DataMap in the request carries the access token under "accessToken".
            assertEquals("a1", DataMap.fromByteArray(sent.value.data!!).getString("accessToken"))
        }
    }

    @Test fun failedLoginIsWordedAndSignedInUserSkipsToTheList() {
        server.enqueue(json("""{"message":"bad"}""", 401))
        val b = Robolectric.buildActivity(LoginActivity::class.java).setup().get().bound(ActivityLoginBinding::bind)
        b.etEmail.setText("kim@test.kr"); b.etPassword.setText("wrong")
        b.btnLogin.performClick()
        // The error appears only after the 401 answer arrives off the main thread.
        awaitMain { b.tvMsg.visibility == View.VISIBLE }
        assertEquals("이메일 또는 비밀번호가 올바르지 않거나 로그인이 만료되었습니다.", b.tvMsg.text.toString())
        // A refused login leaves no access token behind.
        assertEquals(null, TokenStore(app).accessToken)

        b.btnGoConfirm.performClick()
        // nextStartedActivity pops in order; the failed login opened nothing, so this is the
        // screen the button opened.
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals(SignupActivity::class.java.name, confirm.component?.className)
        // The signup screen opens at its confirmation step, carrying the typed email.
        assertTrue(confirm.getBooleanExtra(SignupActivity.EXTRA_START_AT_CONFIRM, false))
        assertEquals("kim@test.kr", confirm.getStringExtra(SignupActivity.EXTRA_EMAIL))

        TokenStore(app).accessToken = "a1"
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A stored access token is enough to skip sign-in: the new screen finishes at once and
        // opens the list.
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
