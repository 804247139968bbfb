/*
 * Draws a full-width button whose click only calls the caller's onCycleMetricMode callback, so the
 * button never changes the mode by itself. Its label names the current metric sampling mode. The
 * label lambda reads state.value itself, so the shown mode updates whenever UiState changes, even
 * though the button is given the state holder rather than a plain value.
 */
package me.minebex.wear.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.Text
import me.minebex.shared.data.AppSettings

@Composable
internal fun MetricModeItem(
    onCycleMetricMode: () -> Unit,
    state: State<MatchController.UiState>,
) {
    Button(
        onClick = onCycleMetricMode,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        content = cycleMetricButtonContent(state),
    )
}

/** The button's label: the sampling interval now chosen, read when the label composes. */
internal fun cycleMetricButtonContent(
    state: State<MatchController.UiState>,
): @Composable BoxScope.() -> Unit = {
    Text(
        text = "측정 주기 · ${AppSettings.metricModeLabel(state.value.metricSampleMode)}",
        textAlign = TextAlign.Center,
    )
}
