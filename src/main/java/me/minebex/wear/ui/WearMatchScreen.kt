// Left out of the build (pom.xml build.exclude): a screen of another version that reads state
// MatchController and RunController don't have, and a missing MetricChart. WearMainActivity shows
// MatchScreenContent instead.
package me.minebex.wear.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.PositionIndicator
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.Text
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * DefaultLocale is suppressed because String.format below is called without an explicit Locale.
 */
@Composable
@Suppress("DefaultLocale")
private fun WearMatchScreen(
    controller: MatchController,
    runController: RunController,
    onToggle: (Boolean) -> Unit,
    onRunToggle: (Boolean) -> Unit,
    onRunPause: () -> Unit,
    onCycleMetricMode: () -> Unit,
) {
    // With by delegation, every read of uiState or runState inside the items reads the current
    // State value.
    val uiState by controller.state.collectAsState()
    val runState by runController.state.collectAsState()
    // Minutes are not capped at 59, so 3725 s gives 62 and 5 and is shown as 62:05.
    val min = uiState.durationSec / 60
    val sec = uiState.durationSec % 60

    val listState = rememberScalingLazyListState()
    val scope = rememberCoroutineScope()

    // remember keeps one FocusRequester across recompositions, and LaunchedEffect(Unit) requests
    // focus only once, on first composition. If requestFocus throws, the exception is swallowed
    // and the list simply receives no rotary events.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        try {
            focusRequester.requestFocus()
        } catch (_: Exception) {
            // ignore
        }
    }

    // The empty timeText lambda means no clock is drawn at the top, unlike WearMainScreen.
    Scaffold(
        timeText = {},
        positionIndicator = { PositionIndicator(listState) },
    ) {
        // onRotaryScrollEvent only fires on a focused node, so focusRequester sits before
        // focusable to make the initial focus request target this list.
        ScalingLazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .onRotaryScrollEvent { event ->
                    scope.launch { listState.scrollBy(event.verticalScrollPixels) }
                    // Returning true consumes the event; scrollBy is a suspend call, so each
                    // rotary event launches its own coroutine in the composition scope.
                    true
                }
                .focusRequester(focusRequester)
                .focusable(),
            state = listState,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            item {
                Text(
                    text = "${uiState.distanceKm} km",
                    style = MaterialTheme.typography.display2,
                    textAlign = TextAlign.Center,
                )
            }
            item {
                Text(
                    text = "%02d:%02d".format(min, sec),
                    style = MaterialTheme.typography.display2,
                    textAlign = TextAlign.Center,
                )
            }
            item {
                // roundToInt rounds half up, so 27.5 becomes 28; a NaN speed would throw.
                Text(text = "Top ${uiState.topSpeedKmh.roundToInt()}")
            }
            item {
                Text(text = "Sprints ${uiState.sprintCount}")
            }
            item {
                Text(text = "Speed ${uiState.currentSpeedKmh.roundToInt()} km/h")
            }
            item {
                Text(text = "Acc ${uiState.currentAcceleration.roundToInt()} m/s²")
            }
            // All four charts share the same rounding formatter; each chart takes its sample list
            // and preview value from the same uiState snapshot.
            item {
                MetricChart(
                    points = uiState.speedSamples,
                    label = "Speed",
                    color = Color(0xFFFFC107),
                    formatter = { "${it.roundToInt()}" },
                    preview = uiState.speedPreview,
                )
            }
            item {
                MetricChart(
                    points = uiState.maxSpeedSamples,
                    label = "Max speed",
                    color = Color(0xFF03DAC6),
                    formatter = { "${it.roundToInt()}" },
                    preview = uiState.maxSpeedPreview,
                )
            }
            item {
                MetricChart(
                    points = uiState.accSamples,
                    label = "Acceleration",
                    color = Color(0xFF03A9F4),
                    formatter = { "${it.roundToInt()}" },
                    preview = uiState.accPreview,
                )
            }
            item {
                MetricChart(
                    points = uiState.maxAccSamples,
                    label = "Max acc",
                    color = Color(0xFFE91E63),
                    formatter = { "${it.roundToInt()}" },
                    preview = uiState.maxAccPreview,
                )
            }
            item {
                Text("Profile: ${uiState.profile}")
            }
            item {
                // The flag passed to onToggle and the button label both come from the same
                // uiState.isRecording read.
                Button(onClick = { onToggle(uiState.isRecording) }) {
                    val label = if (uiState.isRecording) "Stop" else "Start"
                    Text(label)
                }
            }
            item {
                Button(onClick = onCycleMetricMode, modifier = Modifier.fillMaxWidth()) {
                    // The enum name is lowercased and then only its first character is
                    // capitalised, so a name like FOO_BAR is shown as "Foo_bar".
                    Text("Metrics: ${uiState.metricMode.name.lowercase().replaceFirstChar { it.uppercase() }}")
                }
            }
            item {
                Button(onClick = { onRunToggle(runState.isRecording) }) {
                    val label = if (runState.isRecording) "Stop run" else "Start run"
                    Text(label)
                }
            }
            item {
                // Pause is disabled unless a run is recording, and its label flips on isPaused.
                Button(onClick = onRunPause, enabled = runState.isRecording) {
                    val label = if (runState.isPaused) "Resume run" else "Pause run"
                    Text(label)
                }
            }
            item {
                Text("Run ${runState.status}")
            }
            item {
                // movingTimeSec is printed as raw seconds, so 125 shows as "125s"; distanceKm uses
                // its default toString.
                Text("Elapsed: ${runState.movingTimeSec}s | Dist: ${runState.distanceKm} km")
            }
            item {
                Text("Pace: ${runState.currentPaceMinKm} min/km")
            }
            item {
                Text("Avg spd: ${runState.avgSpeedKmh} | Avg pace: ${runState.avgPaceMinKm} min/km")
            }
            item {
                // A null heart rate or cadence is shown as "--"; the activity treats body-sensor
                // permission as optional.
                Text("HR: ${runState.heartRateBpm ?: "--"} bpm")
            }
            item {
                Text("Cadence: ${runState.cadenceSpm ?: "--"} spm")
            }
        }
    }
}
