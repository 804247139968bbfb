package me.minebex.app

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** Lets the main looper and the network threads run until [get] gives a value (not null/false). */
fun <T : Any> awaitMain(get: () -> T?): T {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.takeIf { it != false }?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** Answers "METHOD /path" prefixes with their responses (requests may come in any order). */
fun routes(vararg r: Pair<String, () -> MockResponse>) = object : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse =
        r.firstOrNull { "${request.method} ${request.path}".startsWith(it.first) }?.second?.invoke()
            ?: MockResponse().setResponseCode(404)
}

/** The screen's own binding, bound again to the content view (e.g. `a.bound(ActivityLoginBinding::bind)`). */
fun <T> android.app.Activity.bound(bind: (android.view.View) -> T): T =
    bind(findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0))
