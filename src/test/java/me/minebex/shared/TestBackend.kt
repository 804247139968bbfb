package me.minebex.shared

import me.minebex.shared.network.ApiClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

/** Plays the backend on the port the build points the apps at (surefire's api.baseUrl). */
fun startBackend(): MockWebServer {
    // ApiClient keeps one client per process; a fresh one binds to this test's app context.
    ApiClient::class.java.getDeclaredField("api").apply { isAccessible = true }.set(ApiClient, null)
    return MockWebServer().apply { start(System.getProperty("test.backendPort").toInt()) }
}

fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)
