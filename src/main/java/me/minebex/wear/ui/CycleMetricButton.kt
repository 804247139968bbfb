package me.minebex.wear.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.Button

/**
 * Receives the State holder rather than its value, so the button content reads the current UI
 * state during composition and follows later changes.
 */
private class CycleMetricButton(
    private val onCycleMetricMode: () -> Unit,
    private val state: State<MatchController.UiState>,
) : @Composable ScalingLazyListItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: ScalingLazyListItemScope) {
        Button(
            onClick = onCycleMetricMode,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            content = CycleMetricButtonContent(state),
        )
    }
}
