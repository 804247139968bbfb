// Backend stand-in: a plain sign-in stand-in. It keeps users, confirmation codes and issued tokens
// in memory and prints each code to its log instead of mailing it.
package me.minebex.stub.backend

import java.security.SecureRandom
import me.minebex.shared.network.ConfirmRequest
import me.minebex.shared.network.LoginRequest
import me.minebex.shared.network.LoginResponse
import me.minebex.shared.network.MessageResponse
import me.minebex.shared.network.RefreshRequest
import me.minebex.shared.network.SignupRequest

/**
 * Sends each auth action to a handler that parses its body and works on three maps shared by all
 * calls: users by trimmed, lowercased email, access tokens with their expiry, and refresh tokens
 * to emails. Login succeeds only after signup and then confirm. Login and refresh both go through
 * issue, which stores a new access token, and userOf later checks that token.
 */
internal object Auth {
    class User(var password: String, var name: String?, var code: String, var confirmed: Boolean = false)
    private class Access(val email: String, val expiresAt: Long)

    /** Access-token lifetime in seconds; -Dstub.tokenTtlSec shortens it to try the refresh path. */
    private val ttlSec = System.getProperty("stub.tokenTtlSec")?.toIntOrNull() ?: 3600
    private val random = SecureRandom()
    val users = HashMap<String, User>()
    private val access = HashMap<String, Access>()
    private val refresh = HashMap<String, String>()

    private fun token(bytes: Int = 24) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun handle(action: String, body: String): Any = when (action) {
        "signup" -> signup(parse(body))
        "confirm" -> confirm(parse(body))
        "login" -> parse<LoginRequest>(body).let { login(it.email, it.password) }
        "refresh" -> parse<RefreshRequest>(body).let { r ->
            val email = refresh[r.refreshToken] ?: throw HttpError(401, "unknown refresh token")
            issue(email, r.refreshToken)
        }
        else -> throw HttpError(404, "no such endpoint: auth/$action")
    }

    /** A repeated sign-up of an unconfirmed email replaces its password and sends a new code (the app's resend). */
    private fun signup(r: SignupRequest): MessageResponse {
        val email = r.email.trim().lowercase()
        if ('@' !in email) throw HttpError(400, "invalid email")
        if (r.password.length < 8 || r.password.none { it.isDigit() } || r.password.none { it.isLowerCase() })
            throw HttpError(400, "password needs 8+ characters with a lowercase letter and a digit")
        if (users[email]?.confirmed == true) throw HttpError(409, "user already exists")
        val code = "%06d".format(random.nextInt(1_000_000))
        users[email] = User(r.password, r.name, code)
        println("[auth] confirmation code for $email: $code")
        return MessageResponse("confirmation code sent", false)
    }

    private fun confirm(r: ConfirmRequest): MessageResponse {
        val u = users[r.email.trim().lowercase()] ?: throw HttpError(404, "user not found")
        if (!u.confirmed && u.code != r.code.trim()) throw HttpError(400, "wrong confirmation code")
        u.confirmed = true
        return MessageResponse("confirmed", true)
    }

    private fun login(emailIn: String, password: String): LoginResponse {
        val email = emailIn.trim().lowercase()
        val u = users[email]
        if (u == null || u.password != password) throw HttpError(401, "wrong email or password")
        if (!u.confirmed) throw HttpError(403, "user not confirmed")
        return issue(email, token())
    }

    private fun issue(email: String, refreshToken: String): LoginResponse {
        val t = token()
        access[t] = Access(email, System.currentTimeMillis() + ttlSec * 1000L)
        refresh[refreshToken] = email
        return LoginResponse(t, token(16), refreshToken, ttlSec, "Bearer")
    }

    /** The user of a valid, unexpired bearer token, else 401. */
    fun userOf(header: String?): String {
        val a = access[header?.removePrefix("Bearer ")?.trim()] ?: throw HttpError(401, "missing or unknown token")
        if (a.expiresAt < System.currentTimeMillis()) throw HttpError(401, "token expired")
        return a.email
    }
}
