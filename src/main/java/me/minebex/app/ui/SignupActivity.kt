package me.minebex.app.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import me.minebex.app.databinding.ActivitySignupBinding
import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.ConfirmRequest
import me.minebex.shared.network.SignupRequest

/**
 * 회원가입 화면. 2단계를 한 화면에서 전환한다.
 *  1) 가입: 이름·이메일·비밀번호 → 가입 요청 (인증코드 이메일 발송)
 *  2) 이메일 인증: 이메일로 받은 인증코드 → 인증 요청
 * 이메일은 한 번만 입력하게 하려고, 2단계로 넘어갈 때 입력값을 그대로 인증 화면에 적재해 둔다.
 * 인증 완료한 이메일은 [consumeVerifiedEmail] 로 로그인 화면에 넘겨준다.
 */
class SignupActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_EMAIL = "email"
        /** true 면 가입을 건너뛰고 바로 이메일 인증(2단계) 화면으로 시작. */
        const val EXTRA_START_AT_CONFIRM = "start_at_confirm"
        @Volatile private var verifiedEmail: String? = null
        /**
         * Returns the stored email and clears it, so only the first call after a confirmation gets
         * it and later calls return null. It is held in the companion, so it outlives this
         * activity once it finishes.
         */
        fun consumeVerifiedEmail(): String? = verifiedEmail.also { verifiedEmail = null }
    }

    private lateinit var binding: ActivitySignupBinding
    private var busy = false
    // 2단계로 넘어가며 확정된 이메일 — 인증 화면 이메일 칸이 비었을 때 인증·재발송 대상으로 쓴다.
    private var pendingEmail = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 전달받은 이메일을 가입·인증 두 폼의 이메일 필드에 함께 채운다(재입력 방지).
        intent.getStringExtra(EXTRA_EMAIL)?.takeIf { it.isNotBlank() }?.let { e ->
            binding.etEmail.setText(e)
            binding.etConfirmEmail.setText(e)
            pendingEmail = e
        }

        binding.btnSignup.setOnClickListener { doSignup() }
        binding.btnConfirm.setOnClickListener { doConfirm() }
        binding.btnResend.setOnClickListener { resendCode() }
        binding.btnBackToLogin.setOnClickListener { finish() }

        // 요청받은 경우 가입을 다시 거칠 필요 없이 인증 단계로 바로 들어간다.
        if (intent.getBooleanExtra(EXTRA_START_AT_CONFIRM, false)) {
            // No request is sent here, so sentJustNow is false and no "code sent" message appears.
            showConfirmStep(sentJustNow = false)
        }
    }

    /** 1단계: 가입 요청, 성공 시 2단계(이메일 인증)로 전환. */
    private fun doSignup() {
        // This blocks a second request while one is running. Every launch clears busy in finally,
        // whether it succeeds or fails.
        if (busy) return
        val name = binding.etName.text?.toString()?.trim().orEmpty()
        val email = binding.etEmail.text?.toString()?.trim().orEmpty()
        val pw = binding.etPassword.text?.toString().orEmpty()
        val pw2 = binding.etPassword2.text?.toString().orEmpty()

        if (name.isEmpty()) { showMsg("이름을 입력해 주세요."); return }
        if (email.isEmpty()) { showMsg("이메일을 입력해 주세요."); return }
        // This only checks that "@" and "." appear somewhere in the email, in any order.
        if (!email.contains("@") || !email.contains(".")) { showMsg("이메일 형식이 올바르지 않습니다."); return }
        if (pw.length < 8) { showMsg("비밀번호는 8자 이상이어야 합니다."); return }
        // The password needs at least one digit and at least one lowercase letter. Uppercase and
        // symbols are allowed but not required.
        if (!(pw.any { it.isDigit() } && pw.any { it.isLowerCase() })) {
            showMsg("비밀번호에 영소문자와 숫자를 포함해 주세요."); return
        }
        if (pw != pw2) { showMsg("비밀번호가 서로 다릅니다. 다시 확인해 주세요."); return }

        setBusy(true); showMsg(null)
        lifecycleScope.launch {
            try {
                ApiClient.get(this@SignupActivity).signup(SignupRequest(email, pw, name))
                // pendingEmail is set only after the signup request succeeds, so a failed attempt
                // never changes the step-2 target.
                pendingEmail = email
                binding.etConfirmEmail.setText(email)   // 인증 화면 이메일 폼에도 복사
                showConfirmStep(sentJustNow = true)
            } catch (e: Exception) {
                showMsg(AuthErrors.message(e, "가입 중 오류가 발생했습니다."))
            } finally {
                setBusy(false)
            }
        }
    }

    /** 2단계: 이메일+코드로 인증 요청. 성공 시 잠시 뒤 화면을 닫고 로그인 화면으로 복귀. */
    private fun doConfirm() {
        if (busy) return
        val code = binding.etCode.text?.toString()?.trim().orEmpty()
        // A blank confirm-email field falls back to pendingEmail. Only when both are empty does
        // the empty check below fire.
        val email = binding.etConfirmEmail.text?.toString()?.trim().orEmpty().ifBlank { pendingEmail }
        if (email.isEmpty()) { showMsg("인증할 이메일을 입력해 주세요."); return }
        if (code.isEmpty()) { showMsg("이메일로 받은 인증코드를 입력해 주세요."); return }

        setBusy(true); showMsg(null)
        lifecycleScope.launch {
            try {
                ApiClient.get(this@SignupActivity).confirm(ConfirmRequest(email, code))
                verifiedEmail = email
                showMsg("인증이 완료되었습니다. 로그인 화면으로 이동합니다.", isError = false)
                // The 900 ms delay leaves the success message visible before closing.
                // verifiedEmail is already set, so the login screen can read it once this screen
                // is gone.
                binding.root.postDelayed({ finish() }, 900)
            } catch (e: Exception) {
                showMsg(AuthErrors.message(e, "인증 중 오류가 발생했습니다."))
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * 인증코드 재발송 — 1단계에서 입력한 이름·비밀번호로 가입 요청을 다시 보내
     * 인증코드가 다시 발송되게 한다.
     */
    private fun resendCode() {
        if (busy) return
        val email = binding.etConfirmEmail.text?.toString()?.trim().orEmpty().ifBlank { pendingEmail }
        val name = binding.etName.text?.toString()?.trim().orEmpty()
        val pw = binding.etPassword.text?.toString().orEmpty()
        if (email.isEmpty()) { showMsg("이메일을 입력해 주세요."); return }
        if (name.isEmpty() || pw.isEmpty()) {
            showMsg("재발송은 1단계에서 입력한 이름·비밀번호가 필요합니다. 이메일 인증코드가 오지 않으면 메일함의 스팸함도 확인해 주세요.")
            return
        }
        setBusy(true)
        lifecycleScope.launch {
            try {
                // Resending repeats the step-1 signup call with the name and password still in the
                // hidden form. When the screen opened straight at step 2, those fields are empty
                // unless they were filled some other way, and the check above stops here.
                ApiClient.get(this@SignupActivity).signup(SignupRequest(email, pw, name))
                showMsg("인증코드를 다시 보냈습니다. 메일함을 확인해 주세요.", isError = false)
            } catch (e: Exception) {
                showMsg(AuthErrors.message(e, "재발송에 실패했습니다."))
            } finally {
                setBusy(false)
            }
        }
    }

    /** 가입 폼 → 코드입력 폼으로 전환. [sentJustNow]면 발송 안내를 보여 준다. */
    private fun showConfirmStep(sentJustNow: Boolean) {
        binding.groupForm.visibility = View.GONE
        binding.groupConfirm.visibility = View.VISIBLE
        binding.tvStep.text = "2단계 · 이메일 인증"
        binding.tvConfirmTarget.text = if (pendingEmail.isNotEmpty()) {
            "${pendingEmail} 으로 보낸 인증코드를 입력해 주세요."
        } else "가입한 이메일로 받은 인증코드를 입력해 주세요."
        if (sentJustNow) {
            showMsg("인증코드를 이메일로 보냈습니다. 메일함(스팸함 포함)을 확인해 주세요.", isError = false)
        }
        binding.etCode.requestFocus()
    }

    private fun setBusy(on: Boolean) {
        busy = on
        binding.progress.visibility = if (on) View.VISIBLE else View.GONE
        binding.btnSignup.isEnabled = !on
        binding.btnConfirm.isEnabled = !on
        binding.btnResend.isEnabled = !on
        binding.btnBackToLogin.isEnabled = !on
    }

    private fun showMsg(text: String?, isError: Boolean = true) {
        if (text.isNullOrEmpty()) {
            binding.tvMsg.visibility = View.GONE
            return
        }
        binding.tvMsg.text = text
        // These hex literals exceed Int range and are typed Long. toInt() keeps the low 32 bits as
        // an ARGB color int.
        binding.tvMsg.setBackgroundColor(if (isError) 0xFFFDECEA.toInt() else 0xFFE8F5E9.toInt())
        binding.tvMsg.setTextColor(if (isError) 0xFFB3261E.toInt() else 0xFF0B3D2E.toInt())
        binding.tvMsg.visibility = View.VISIBLE
    }
}
