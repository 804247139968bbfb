/*
 * Runs the sign-up screen against a MockWebServer. The happy path queues two responses, which are
 * served in order to the sign-up call and then the confirm call. It checks that the form is
 * swapped for the code entry, checks both request bodies exactly, lets a delayed finish run, and
 * then sees LoginActivity pre-fill the e-mail from a handoff that is emptied once read. The second
 * test feeds in invalid forms and proves that validation stops every one of them before any
 * request.
 */
package me.minebex.app.ui

import android.os.Looper
import android.view.View
import java.time.Duration
import me.minebex.app.awaitMain
import me.minebex.app.bound
import me.minebex.app.databinding.ActivityLoginBinding
import me.minebex.app.databinding.ActivitySignupBinding
import me.minebex.shared.json
import me.minebex.shared.startBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign up and confirm (SCOPE job 2), and the e-mail handed back to sign-in. */
@RunWith(RobolectricTestRunner::class)
class SignupActivityTest {
    /**
     * startBackend also drops the cached ApiClient, so the screens use a client bound to this
     * test.
     */
    private val server = startBackend()

    @After fun stop() = server.shutdown()

    @Test fun signUpThenConfirmHandsTheEmailToSignIn() {
        // MockWebServer serves queued responses first in, first out, so this one answers the
        // sign-up POST.
        server.enqueue(json("""{"message":"code sent","userConfirmed":false}"""))
        // This one answers the confirm POST that follows.
        server.enqueue(json("""{"message":"confirmed","userConfirmed":true}"""))
        val screen = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        val b = screen.bound(ActivitySignupBinding::bind)
        b.etName.setText("김민"); b.etEmail.setText("kim@test.kr")
        b.etPassword.setText("pass1234"); b.etPassword2.setText("pass1234")
        b.btnSignup.performClick()
        // The confirm group only appears after the sign-up response has been handled.
        awaitMain { b.groupConfirm.visibility == View.VISIBLE }
        assertEquals(View.GONE, b.groupForm.visibility)
        // The body is compared as an exact string, so the field order email, password, name is
        // part of the contract.
        assertEquals("""{"email":"kim@test.kr","password":"pass1234","name":"김민"}""",
            server.takeRequest().body.readUtf8())

        b.etCode.setText("123456")
        b.btnConfirm.performClick()
        // Waits until the server has counted the confirm call before reading it.
        awaitMain { server.requestCount == 2 }
        assertEquals("""{"email":"kim@test.kr","code":"123456"}""", server.takeRequest().body.readUtf8())
        awaitMain { b.tvMsg.text.startsWith("인증이 완료") }
        // Moving the main looper's clock forward 1 s lets a delayed finish run. The assertion
        // below shows that the delay is no longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(screen.isFinishing)

        // A fresh LoginActivity picks up the verified e-mail when it is created.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("kim@test.kr", login.bound(ActivityLoginBinding::bind).etEmail.text.toString())
        // After LoginActivity has read the e-mail the handoff is empty, so it works only once.
        assertEquals(null, SignupActivity.consumeVerifiedEmail())
    }

    @Test fun signUpChecksStopBadInputBeforeAnyRequest() {
        val b = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
            .bound(ActivitySignupBinding::bind)
        // Each row is name, e-mail, password and repeated password, followed by the expected
        // message. Each row breaks exactly one rule, and the rules are checked in this order:
        // name, empty e-mail, e-mail without @, fewer than 8 characters, no lowercase letter, no
        // digit, and passwords that differ.
        listOf(
            listOf("", "a@b.kr", "pass1234", "pass1234") to "이름을 입력해 주세요.",
            listOf("김", "", "pass1234", "pass1234") to "이메일을 입력해 주세요.",
            listOf("김", "ab.kr", "pass1234", "pass1234") to "이메일 형식이 올바르지 않습니다.",
            listOf("김", "a@b.kr", "pass123", "pass123") to "비밀번호는 8자 이상이어야 합니다.",
            listOf("김", "a@b.kr", "PASSWORD1", "PASSWORD1") to "비밀번호에 영소문자와 숫자를 포함해 주세요.",
            listOf("김", "a@b.kr", "password", "password") to "비밀번호에 영소문자와 숫자를 포함해 주세요.",
            listOf("김", "a@b.kr", "pass1234", "pass1235") to "비밀번호가 서로 다릅니다. 다시 확인해 주세요.",
        ).forEach { (input, msg) ->
            b.etName.setText(input[0]); b.etEmail.setText(input[1])
            b.etPassword.setText(input[2]); b.etPassword2.setText(input[3])
            // The same activity is reused, so each click overwrites tvMsg from the previous row.
            b.btnSignup.performClick()
            assertEquals(msg, b.tvMsg.text.toString())
        }
        // Nothing was queued, and no request ever arrived, so every row was rejected on the
        // device.
        assertEquals(0, server.requestCount)
    }
}
