package me.minebex.wear

import android.app.Application
import android.content.Context
import android.location.Location
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable
import java.util.concurrent.CopyOnWriteArrayList
import me.minebex.shared.data.TrackDatabase
import me.minebex.shared.startBackend
import me.minebex.wear.sync.PhoneMatchState
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Helpers for the watch's tests: the app, the backend by route, the phone and the GPS. */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** A fresh local DB and no phone match: both live in objects that outlast one test. */
fun resetState() {
    val field = TrackDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as TrackDatabase?)?.close()
    field.set(null, null)
    PhoneMatchState.clear()
}

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/** Runs the main looper until [cond] holds (background coroutines run meanwhile). */
fun until(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    // Counts sleeps: Robolectric's clock stands still while the looper idles.
    var left = timeoutMs / 10
    while (!cond()) {
        check(left-- > 0) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The backend: "METHOD /api/path" to a JSON body (code 200) or to a status code; 404 else. */
class Backend {
    val server = startBackend()
    val routes = HashMap<String, Any>()
    val calls = CopyOnWriteArrayList<Pair<String, String>>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val route = "${request.method} ${request.requestUrl!!.encodedPath}"
                calls += route to request.body.readUtf8()
                return when (val r = synchronized(routes) { routes[route] }) {
                    is String -> MockResponse().setBody(r)
                    is Int -> MockResponse().setResponseCode(r)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }

    operator fun set(route: String, body: Any) = synchronized(routes) { routes[route] = body }
    fun body(route: String): String? = calls.lastOrNull { it.first == route }?.second
    fun count(route: String) = calls.count { it.first == route }
    fun close() = server.shutdown()
}

/**
 * A paired phone that takes every message as (path, text) in [sent]. A test declares it with
 * @Config(shadows = [PairedPhone::class], instrumentedPackages = ["com.google.android.gms.wearable"]):
 * unlike a static mock it also answers the calls made on background threads.
 */
@Implements(Wearable::class)
class PairedPhone {
    companion object {
        val sent = CopyOnWriteArrayList<Pair<String, String>>()
        private val node = mock(Node::class.java).also { `when`(it.id).thenReturn("phone") }
        private val nodes = mock(NodeClient::class.java).also {
            `when`(it.connectedNodes).thenAnswer { Tasks.forResult(listOf(node)) }
        }
        private val messages = mock(MessageClient::class.java).also {
            `when`(it.sendMessage(anyString(), anyString(), any())).thenAnswer { call ->
                sent += call.getArgument<String>(1) to String(call.getArgument<ByteArray>(2))
                Tasks.forResult(1)
            }
        }

        @JvmStatic @Implementation fun getNodeClient(context: Context): NodeClient = nodes

        @JvmStatic @Implementation fun getMessageClient(context: Context): MessageClient = messages
    }
}

/** A paired phone that never answers: a call waits on it until it is cancelled. */
@Implements(Wearable::class)
class SilentPhone {
    companion object {
        @JvmStatic @Implementation fun getNodeClient(context: Context): NodeClient = mock(NodeClient::class.java).also {
            `when`(it.connectedNodes).thenReturn(TaskCompletionSource<List<Node>>().task)
        }
    }
}

/** The GPS: a fused client whose location callback the test calls. Close the returned mock. */
class Gps : AutoCloseable {
    private val client = mock(FusedLocationProviderClient::class.java)
    private val static = mockStatic(LocationServices::class.java).also {
        it.`when`<FusedLocationProviderClient> {
            LocationServices.getFusedLocationProviderClient(any(Context::class.java))
        }.thenReturn(client)
    }

    fun fix(lat: Double, lng: Double, accuracy: Float = 5f) {
        val captor = ArgumentCaptor.forClass(LocationCallback::class.java)
        verify(client).requestLocationUpdates(any(), captor.capture(), any<Looper>())
        val loc = Location("gps").apply { latitude = lat; longitude = lng; this.accuracy = accuracy }
        captor.value.onLocationResult(LocationResult.create(listOf(loc)))
    }

    override fun close() = static.close()
}
