/*
 * Shows the run distance as a centered title in kilometres with two decimals.
 */
package me.minebex.wear.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import java.util.Locale

@Composable
internal fun RunDistanceText(runState: State<RunController.State>) {
  // Locale.ROOT keeps the decimal separator a dot on every device locale. For example, 3.456 is
  // shown as "3.46 km".
  Text(
    text = "🏃 %.2f km".format(Locale.ROOT, runState.value.distanceKm),
    modifier = Modifier.padding(top = 10.dp),
    textAlign = TextAlign.Center,
    style = MaterialTheme.typography.title3,
  )
}
