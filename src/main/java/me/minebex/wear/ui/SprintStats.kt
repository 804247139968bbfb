package me.minebex.wear.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextAlign
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text

@Composable
internal fun SprintStats(state: State<MatchController.UiState>) {
    // Reading state.value during composition makes this text recompose when any of the three counts
    // changes.
    Text(
        text = "스프린트 ${state.value.sprintCount} · 고속 ${state.value.hsrCount} · 개인 ${state.value.personalSprintCount}",
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.caption2,
    )
}
