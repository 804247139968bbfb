/*
 * Shows the run's elapsed time as minutes and seconds, followed by the pace text, in a centered
 * caption.
 */
package me.minebex.wear.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextAlign
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import java.util.Locale

@Composable
internal fun RunTimeText(runState: State<RunController.State>) {
  val run = runState.value
  // For example, elapsedSec 125 gives "02:05". Minutes are never wrapped into hours, so 3725 gives
  // "62:05".
  Text(
    "%02d:%02d · %s".format(
      Locale.ROOT,
      run.elapsedSec / 60,
      run.elapsedSec % 60,
      run.paceText,
    ),
    textAlign = TextAlign.Center,
    style = MaterialTheme.typography.caption1,
  )
}
