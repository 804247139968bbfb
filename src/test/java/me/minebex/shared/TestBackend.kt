package me.minebex.shared

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import me.minebex.shared.network.ApiClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Plays the backend on the port the build points the apps at (surefire's api.baseUrl). */
fun startBackend(): MockWebServer {
    // ApiClient keeps one client per process; a fresh one binds to this test's app context.
    ApiClient::class.java.getDeclaredField("api").apply { isAccessible = true }.set(ApiClient, null)
    return MockWebServer().apply { start(System.getProperty("test.backendPort").toInt()) }
}

fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

/**
 * The Android keystore, which Robolectric lacks: here the encrypted store is a plain one. A test
 * declares it with @Config(shadows = [Keystore::class, Keystore.Key::class],
 * instrumentedPackages = ["androidx.security.crypto"]); it also answers background threads.
 */
@Implements(EncryptedSharedPreferences::class)
class Keystore {
    companion object {
        @JvmStatic @Implementation fun create(
            fileName: String, masterKeyAlias: String, context: Context,
            keyScheme: EncryptedSharedPreferences.PrefKeyEncryptionScheme,
            valueScheme: EncryptedSharedPreferences.PrefValueEncryptionScheme,
        ): SharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    @Implements(MasterKeys::class)
    class Key {
        companion object {
            @JvmStatic @Implementation fun getOrCreate(spec: KeyGenParameterSpec): String = "test-key"
        }
    }
}
