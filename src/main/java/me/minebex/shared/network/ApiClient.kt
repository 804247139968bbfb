/*
 * Creates one process-wide Retrofit SoccerApi on first use and returns it to later callers. An
 * auth interceptor attaches the stored bearer token; on a 401 outside /auth/ paths it gets a new
 * token under refreshLock and retries once. Renewal tries the refresh token first, then the stored
 * email and password, saving returned tokens to TokenStore.
 */
package me.minebex.shared.network

import android.content.Context
import com.google.gson.Gson
import kotlin.text.removePrefix
import me.minebex.shared.BuildConfig
import me.minebex.shared.data.TokenStore
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Volatile so the unlocked read in get sees an instance fully published by another thread.
     */
    @Volatile private var api: SoccerApi? = null
    // 동시에 401이 여러 개 터질 때 첫 요청만 refresh, 나머지는 그 결과를 재사용.
    private val refreshLock = Any()

    fun get(context: Context): SoccerApi {
        // The second check inside the lock stops two racing threads from each building a client.
        api ?: synchronized(this) {
            api ?: build(context.applicationContext).also { api = it }
        }
        return api!!
    }

    private fun build(context: Context): SoccerApi {
        val store = TokenStore(context.applicationContext)
        val gson = Gson()
        // Leaves exactly one trailing slash, e.g. "x/api//" becomes "x/api/", since renewal paths
        // are appended directly.
        val baseUrl = BuildConfig.API_BASE_URL.trimEnd('/') + "/"

        val logging = HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY
            else HttpLoggingInterceptor.Level.NONE
            redactHeader("Authorization")
        }

        // 매 요청마다 Authorization 주입 + 401 시 refresh 후 1회 재시도.
        val auth = Interceptor { chain ->
            val req = chain.request().newBuilder()
                .also { b -> store.accessToken?.let { b.addHeader("Authorization", "Bearer $it") } }
                .build()
            val res = chain.proceed(req)
            // Auth endpoints are excluded so a rejected login or refresh returns its 401 instead
            // of starting another renewal.
            val path = chain.request().url.encodedPath
            if (res.code == 401 && !path.contains("/auth/")) {
                // 401 터진 시점의 토큰. 잠금 대기 후 다른 스레드가 이미 새 토큰을 저장했으면 재사용.
                val tokenAtFail = req.header("Authorization")?.removePrefix("Bearer ")
                // The lock is held through the network renewal, so other 401 threads wait and then
                // reuse the saved token.
                val fresh = synchronized(refreshLock) {
                    val current = store.accessToken
                    if (current != null && current != tokenAtFail) current
                    else refreshTokenBlocking(baseUrl, gson, store)
                }
                if (!fresh.isNullOrEmpty()) {
                    // The first response is closed before proceeding again so its connection is
                    // released.
                    res.close()
                    // header replaces any Authorization value; a second 401 on the retry is
                    // returned as is.
                    val retry = chain.request().newBuilder()
                        .header("Authorization", "Bearer $fresh")
                        .build()
                    chain.proceed(retry)
                } else res
            } else res
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(auth)
            .addInterceptor(logging)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SoccerApi::class.java)
    }

    /** 동기 처리: refresh 토큰으로 갱신하고, 실패하면 저장된 계정으로 다시 로그인해 새 토큰을 반환, 실패 시 null. */
    private fun refreshTokenBlocking(
        baseUrl: String,
        gson: Gson,
        store: TokenStore
    ): String? {
        // A bare client without the interceptors, so renewal calls cannot recurse into the 401
        // handling.
        val bare = OkHttpClient()
        val mt = "application/json; charset=utf-8".toMediaType()

        // Null on a non-2xx status, empty body or any exception, so the caller falls through.
        fun post(path: String, body: String): LoginResponse? = try {
            val rb = body.toRequestBody(mt)
            val req = Request.Builder().url(baseUrl + path).post(rb).build()
            bare.newCall(req).execute().use { r ->
                if (!r.isSuccessful) null
                else r.body?.string()?.let { gson.fromJson(it, LoginResponse::class.java) }
            }
        } catch (_: Exception) { null }

        // 1) refresh 토큰으로 갱신 시도
        val rt = store.refreshToken
        if (!rt.isNullOrEmpty()) {
            val body = gson.toJson(RefreshRequest(rt))
            val res = post("auth/refresh", body)
            if (res != null && !res.accessToken.isNullOrEmpty()) {
                // Saving before returning lets threads waiting on refreshLock see a changed access
                // token and skip their own renewal.
                store.saveTokens(res.accessToken, res.idToken, res.refreshToken, res.expiresIn)
                return res.accessToken
            }
        }

        // 2) 갱신 실패 시, 저장된 비밀번호로 재로그인
        val email = store.email
        val pw = store.savedPassword
        if (!email.isNullOrEmpty() && !pw.isNullOrEmpty()) {
            val body = gson.toJson(LoginRequest(email, pw))
            val res = post("auth/login", body)
            if (res != null && !res.accessToken.isNullOrEmpty()) {
                store.saveTokens(res.accessToken, res.idToken, res.refreshToken, res.expiresIn)
                return res.accessToken
            }
        }
        // Null makes the interceptor hand back the original 401 response.
        return null
    }
}
