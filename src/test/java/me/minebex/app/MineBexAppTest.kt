package me.minebex.app

import androidx.test.core.app.ApplicationProvider
import com.naver.maps.map.NaverMapSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App start (SCOPE job 8): the map client is registered with the app's client id. */
@RunWith(RobolectricTestRunner::class)
class MineBexAppTest {
    @Test fun registersTheMapClient() {
        val app = ApplicationProvider.getApplicationContext<MineBexApp>()
        val client = NaverMapSdk.getInstance(app).client as NaverMapSdk.NcpKeyClient
        assertEquals("YOUR_NAVER_MAP_CLIENT_ID", client.clientId)
    }
}
