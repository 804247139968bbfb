/*
 * Shows one centered caption built from UiState's movement and currentKmh, joined by a middle dot
 * and ending in "km/h". Reading state.value here makes the text recompose whenever either value
 * changes.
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

@Composable
internal fun MovementSpeed(state: State<MatchController.UiState>) {
    Text(
        text = "${state.value.movement} · ${state.value.currentKmh} km/h",
        modifier = Modifier.padding(top = 2.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.caption1,
    )
}
