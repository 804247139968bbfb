package me.minebex.wear.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextAlign
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text

private class SprintStats(private val state: State<MatchController.UiState>) : @Composable ScalingLazyListItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: ScalingLazyListItemScope) {
        // Reading state.value inside invoke makes this text recompose when any of the three counts
        // changes.
        Text(
            text = "스프린트 ${state.value.sprintCount} · 고속 ${state.value.hsrCount} · 개인 ${state.value.personalSprintCount}",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.caption2,
        )
    }
}
