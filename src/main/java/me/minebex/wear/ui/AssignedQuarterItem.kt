/*
 * Shows one assigned quarter as a centered caption in the theme's primary colour, with a leading
 * arrow. The wording comes entirely from the quarter's own summary().
 */
package me.minebex.wear.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text

@Composable
internal fun AssignedQuarterItem(q: MatchController.AssignedQuarter) {
    Text(
        text = "▶ ${q.summary()}",
        modifier = Modifier.padding(bottom = 2.dp),
        color = MaterialTheme.colors.primary,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.caption1,
    )
}
