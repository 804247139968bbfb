/*
 * Launches WearMainActivity under Robolectric and drives its Compose screen by the text on it.
 * With a token and a RECORDING quarter from the backend, the screen shows the quarter's headline,
 * a metric-mode button whose click saves the new mode, and start buttons that are refused because
 * no location permission is granted. Without a token it shows the login prompt, and denying the
 * permission request it makes leads to a blocked-location message.
 */
package me.minebex.wear.ui

import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import me.minebex.shared.data.AppSettings
import me.minebex.shared.data.TokenStore
import me.minebex.wear.Backend
import me.minebex.wear.app
import me.minebex.wear.resetState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp")
class WearMainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: Backend

    @Before fun setUp() { resetState(); backend = Backend() }
    @After fun tearDown() = backend.close()

    /**
     * Matches by substring and polls for up to 5 seconds, since the backend answer and the state
     * changes arrive asynchronously.
     */
    private fun shows(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun screenShowsTheCoachsQuarterAndWiresItsButtons() {
        TokenStore(app).saveTokens("tok", null, null, null)
        backend["GET /api/me/active-quarter"] = """{"status":"RECORDING","quarterId":"q1","matchId":"tm",
            "label":"1쿼터","durationMin":10,"venueName":"A구장","commandSeq":1}"""
        ActivityScenario.launch(WearMainActivity::class.java).use {
            // The headline joins the quarter's label, durationMin and venueName from the route
            // above.
            shows("▶ 1쿼터 · 10분 · A구장")
            compose.onNodeWithText("0.00 km").assertExists()
            compose.onNodeWithText("측정 주기 · 5초 (균형·권장)").performClick()
            shows("측정 주기 · 10초 (절약)")
            assertEquals(AppSettings.METRIC_10S, AppSettings(app).metricSampleMode)
            // The toggle asks to start (the wanted next state); without location that is refused.
            compose.onNodeWithText("1쿼터 시작").performClick()
            shows("위치 권한이 필요합니다.")
            compose.onNodeWithText("러닝 시작").performClick()
            compose.waitForIdle()
            // After the run start is refused as well, two nodes hold the permission message.
            compose.onAllNodesWithText("위치 권한이 필요합니다.", substring = true).assertCountEquals(2)
        }
    }

    @Test fun refusedLocationIsReported() {
        ActivityScenario.launch(WearMainActivity::class.java).use { scenario ->
            compose.onNodeWithText("폰 앱에서 로그인 필요").assertExists()
            scenario.onActivity { a ->
                val asked = shadowOf(a).lastRequestedPermission
                // Every permission the activity asked for is answered as denied.
                val denied = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
            }
            shows("위치 권한이 차단되어 있습니다.")
        }
    }
}
