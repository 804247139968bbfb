package me.minebex.wear.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text

/**
 * Marks the assigned quarter in the primary colour, prefixed with an arrow.
 */
private class AssignedQuarterLabel(private val q: MatchController.AssignedQuarter) :
    @Composable ScalingLazyListItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: ScalingLazyListItemScope) {
        // The label text comes entirely from summary(), so its wording changes only there.
        Text(
            text = "▶ ${q.summary()}",
            modifier = Modifier.padding(bottom = 2.dp),
            color = MaterialTheme.colors.primary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.caption1,
        )
    }
}
