package me.minebex.shared.data

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.minebex.shared.network.LoginRequest
import me.minebex.shared.network.LoginResponse
import me.minebex.shared.network.RefreshRequest
import me.minebex.shared.network.SoccerApi

/**
 * 세션 유지 관리자.
 * - ensureSession(): 만료 임박 시 refresh 토큰으로 조용히 갱신, 실패하면 저장된 비번으로 재로그인.
 * - 갱신 호출을 직렬화(Mutex)해 동시 갱신 경쟁을 방지.
 */
class AuthManager(
    private val context: Context,
    private val api: SoccerApi
) {
    private val store = TokenStore(context)

    /** 로그인 성공 직후 호출: 토큰/계정/비번(remember 시)을 저장. */
    fun onLoginSuccess(res: LoginResponse, email: String, password: String?, remember: Boolean) {
        store.saveTokens(res.accessToken, res.idToken, res.refreshToken, res.expiresIn)
        store.email = email
        // The password fallback in refreshNow only works once credentials have been saved, which
        // happens only when remember is true.
        if (remember) store.saveCredentials(email, password)
    }

    /**
     * 세션이 유효하도록 보장 (필요 시 갱신).
     * @return true면 사용 가능한 토큰을 확보. false면 재로그인이 필요한 상태.
     */
    suspend fun ensureSession(): Boolean {
        // This fast path runs without the lock, and refreshNow repeats the check under the lock.
        if (store.isLoggedIn && !store.isAccessExpiringSoon()) return true
        return refreshNow()
    }

    /**
     * 강제 갱신. refresh 토큰 → 실패 시 저장된 비번 재로그인.
     */
    suspend fun refreshNow(): Boolean = lock.withLock {
        // 다른 코루틴이 이미 갱신했을 수 있으니 재검사.
        if (store.isLoggedIn && !store.isAccessExpiringSoon()) return true

        // 1) refresh 토큰 갱신
        val rt = store.refreshToken
        if (!rt.isNullOrEmpty()) {
            try {
                val res = api.refresh(RefreshRequest(rt))
                // A refresh reply without an access token is not a final failure; it falls through
                // to password login like an exception would.
                if (!res.accessToken.isNullOrEmpty()) {
                    store.saveTokens(res.accessToken, res.idToken, res.refreshToken, res.expiresIn)
                    return true
                }
            } catch (_: Exception) {
                // refresh 실패 → 비번 재로그인으로 폴백
            }
        }

        // 2) 저장된 계정/비번으로 재로그인
        val email = store.email
        val pw = store.savedPassword
        if (email.isNullOrEmpty() || pw.isNullOrEmpty()) return false
        return try {
            val res = api.login(LoginRequest(email, pw))
            // This return leaves refreshNow with false, so no tokens are saved.
            if (res.accessToken.isNullOrEmpty()) return false
            store.saveTokens(res.accessToken, res.idToken, res.refreshToken, res.expiresIn)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A shared lock stops separate instances from refreshing at the same time with the same
     * refresh token.
     */
    companion object {
        // 모든 AuthManager 인스턴스가 공유하는 갱신 잠금.
        private val lock = Mutex()
    }
}
