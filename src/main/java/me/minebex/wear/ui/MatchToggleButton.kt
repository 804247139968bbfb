/*
 * Draws the full-width match start/stop button, with its text supplied by QuarterButtonLabel. The
 * click lambda is remembered per onToggle and state. It reads state when clicked, so it always
 * sends the opposite of the current recording flag.
 */
package me.minebex.wear.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Button

@Composable
internal fun MatchToggleButton(
  onToggle: (Boolean) -> Unit,
  state: State<MatchController.UiState>,
  runState: State<RunController.State>,
) {
  val assigned = state.value.assignedQuarter
  // A match can always be stopped, but not started while a run is active.
  val enabled = !state.value.busy && (state.value.recording || !runState.value.running)
  // Busy always disables the button. For example, busy=false, recording=false and running=true
  // gives enabled=false.
  Button(
    onClick = remember(onToggle, state) { toggleAction(onToggle, state) },
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 6.dp),
    enabled = enabled,
  ) {
    QuarterButtonLabel(assigned, state, runState)
  }
}
