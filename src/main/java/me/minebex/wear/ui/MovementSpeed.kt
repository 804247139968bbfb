package me.minebex.wear.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text

/**
 * Speed is interpolated with its default string form; no rounding or unit conversion happens here.
 */
private class MovementSpeed(private val state: State<MatchController.UiState>) :
    @Composable ScalingLazyListItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: ScalingLazyListItemScope) {
        // Reads state.value during composition, so movement and speed refresh together when the
        // state changes.
        Text(
            text = "${state.value.movement} · ${state.value.currentKmh} km/h",
            modifier = Modifier.padding(top = 2.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.caption1,
        )
    }
}
