package me.minebex.wear.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import java.util.Locale
import me.minebex.wear.BuildConfig
import me.minebex.wear.R

/** The brand mark and the app's name at the top of the list. */
@Composable
internal fun MatchScreenHeader() {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Image(
      painter = painterResource(R.drawable.ic_brand),
      contentDescription = null,
      modifier = Modifier.size(14.dp).padding(end = 4.dp),
    )
    Text(
      text = stringResource(R.string.app_name),
      color = MaterialTheme.colors.primary,
      style = MaterialTheme.typography.caption1,
    )
  }
}

/** Whether the watch is signed in, recording or waiting. */
@Composable
internal fun MatchStatusItem(state: State<MatchController.UiState>) {
  val s = state.value
  Text(
    text = when {
      !s.loggedIn -> "폰 앱에서 로그인 필요"
      s.recording -> "● 기록 중"
      else -> "대기 중"
    },
    color = if (s.recording) MaterialTheme.colors.primary else MaterialTheme.colors.onSurfaceVariant,
    textAlign = TextAlign.Center,
    style = MaterialTheme.typography.caption2,
  )
}

/** Distance and top speed of the match, as the live metrics give them. */
@Composable
internal fun MatchHeaderItem(state: State<MatchController.UiState>) {
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Text(
      text = "%.2f km".format(Locale.ROOT, state.value.distanceKm),
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.display3,
    )
    Text(
      text = "최고 %.1f km/h".format(Locale.ROOT, state.value.maxSpeedKmh),
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.caption1,
    )
  }
}

/** Shown while recording: the movement class with the current speed, then the sprint counts. */
@Composable
internal fun RecordingItem(state: State<MatchController.UiState>) {
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    MovementSpeed(state)
    SprintStats(state)
  }
}

/** The run's phase with its time left, the closed splits and the heart rate when known. */
@Composable
internal fun RunPaceItem(runState: State<RunController.State>) {
  val run = runState.value
  val phase = if (run.phaseLabel.isEmpty()) run.planName else "${run.phaseLabel} ${run.phaseNo}/${run.phaseTotal}"
  val remain = if (run.phaseRemainSec >= 0) {
    " · %d:%02d".format(Locale.ROOT, run.phaseRemainSec / 60, run.phaseRemainSec % 60)
  } else ""
  Text(
    text = "$phase$remain\n구간 ${run.splitCount}${run.heartRate?.let { " · ♥ $it" } ?: ""}",
    textAlign = TextAlign.Center,
    style = MaterialTheme.typography.caption2,
  )
}

/** Pauses or resumes the run; the label follows the service's last paused flag. */
@Composable
internal fun RunPauseItem(onRunPause: () -> Unit, runState: State<RunController.State>) {
  Button(
    onClick = onRunPause,
    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    enabled = !runState.value.busy,
    colors = ButtonDefaults.secondaryButtonColors(),
  ) {
    Text(if (runState.value.paused) "재개" else "일시정지")
  }
}

/** Passes the wanted next state, read at click time: true starts a run, false stops it. */
@Composable
internal fun RunToggleItem(onRunToggle: (Boolean) -> Unit, runState: State<RunController.State>) {
  Button(
    onClick = { onRunToggle(!runState.value.running) },
    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    enabled = !runState.value.busy,
    colors = ButtonDefaults.secondaryButtonColors(),
  ) {
    Text(
      when {
        runState.value.busy -> "처리 중…"
        runState.value.running -> "러닝 종료"
        else -> "러닝 시작"
      }
    )
  }
}

/** The app version, with room below it for the round screen's edge. */
@Composable
internal fun MatchScreenFooter() {
  Text(
    text = "v${BuildConfig.VERSION_NAME}",
    modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
    color = MaterialTheme.colors.onSurfaceVariant,
    style = MaterialTheme.typography.caption3,
  )
}
