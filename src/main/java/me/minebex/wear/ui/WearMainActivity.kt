/*
 * Hosts the watch's main screen. onCreate creates one MatchController and one RunController on the
 * activity's lifecycleScope, registers both receivers, starts quarter polling, and then passes
 * both controllers to WearMainScreen. WearMainScreen collects their state flows and renders them
 * through MatchScreenContent inside a crown-scrollable list. Button callbacks route back to the
 * controllers' start, stop, pause and metric-mode methods. Any missing location or sensor
 * permissions are requested once at creation, and onDestroy undoes the polling and both
 * registrations.
 */
package me.minebex.wear.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.material.Colors
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.PositionIndicator
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.TimeText
import me.minebex.wear.R

/**
 * 워치 앱의 첫 화면. 경기·러닝 컨트롤러를 화면 수명 동안 두고, 그 상태를
 * [MatchScreenContent]로 그린다. 크라운 회전은 ScalingLazyColumn 이 직접 받아 스크롤한다.
 */
class WearMainActivity : ComponentActivity() {

    /**
     * lateinit because the constructors need applicationContext and lifecycleScope, which are only
     * used from onCreate; the permission callback reads controller, and it can only fire after
     * onCreate has assigned it.
     */
    private lateinit var controller: MatchController
    private lateinit var runController: RunController

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the activity reaches STARTED. The grants map holds only the permissions that were requested,
     * so granted() covers location allowed earlier: if only sensors were missing, grants has no
     * location keys but granted() returns true and nothing is reported.
     */
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            // Body sensors are optional; only a refused location blocks recording.
            val location = LOCATION.any { grants[it] == true || granted(it) }
            // Passes whether the system would show a rationale for fine location, so the
            // controller gets that flag together with the denial.
            if (!location) {
                controller.reportPermissionDenied(
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                )
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = MatchController(applicationContext, lifecycleScope)
        runController = RunController(applicationContext, lifecycleScope)
        // Receivers are registered and polling started before setContent, so the first composition
        // already reads live controller state.
        controller.registerReceiver()
        runController.registerReceiver()
        controller.startQuarterPolling()

        setContent {
            // Each toggle callback maps true to start and false to stop; which value is sent is
            // decided by the screen content that calls it.
            WearMainScreen(
                controller,
                runController,
                onToggle = { start -> if (start) controller.startMatch() else controller.stopMatch() },
                onRunToggle = { start -> if (start) runController.startRun() else runController.stopRun() },
                onRunPause = runController::togglePause,
                onCycleMetricMode = controller::cycleMetricSampleMode,
            )
        }

        // Example: if all four permissions are missing, one dialog asks for all four; if none are
        // missing, no request is launched.
        val missing = (LOCATION + SENSORS).filterNot { granted(it) }
        if (missing.isNotEmpty()) permissionRequest.launch(missing.toTypedArray())
    }

    /**
     * Stops polling and unregisters both receivers before super.onDestroy, mirroring the setup in
     * onCreate.
     */
    override fun onDestroy() {
        controller.stopQuarterPolling()
        controller.unregisterReceiver()
        runController.unregisterReceiver()
        super.onDestroy()
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        /**
         * Either fine or coarse location counts as granted in the result callback.
         */
        val LOCATION = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val SENSORS = listOf(Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION)
    }
}

@Composable
private fun WearMainScreen(
    controller: MatchController,
    runController: RunController,
    onToggle: (Boolean) -> Unit,
    onRunToggle: (Boolean) -> Unit,
    onRunPause: () -> Unit,
    onCycleMetricMode: () -> Unit,
) {
    // collectAsState recomposes this function whenever a controller emits a new state.
    val state = controller.state.collectAsState()
    val runState = runController.state.collectAsState()
    val listState = rememberScalingLazyListState()
    // The theme colors are read from resources on every recomposition and only set primary and
    // primaryVariant; the other colors keep their defaults.
    val colors = Colors(primary = colorResource(R.color.green), primaryVariant = colorResource(R.color.green_dark))
    MaterialTheme(colors = colors) {
        Scaffold(
            timeText = { TimeText() },
            positionIndicator = { PositionIndicator(listState) },
        ) {
            ScalingLazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // mm:ss of the recording, e.g. 125 s gives 2 and 5.
                val durationSec = state.value.durationSec
                // The State holders are passed, not their values, so MatchScreenContent reads
                // whatever is current when it recomposes.
                MatchScreenContent(
                    state, durationSec / 60, durationSec % 60, onToggle,
                    runState, onRunPause, onRunToggle, onCycleMetricMode,
                )
            }
        }
    }
}
