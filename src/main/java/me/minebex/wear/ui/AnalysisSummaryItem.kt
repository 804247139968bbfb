/*
 * Shows the given text as a small centered caption after a fixed Korean label, spaced 6 dp below
 * whatever sits above it.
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
internal fun AnalysisSummaryItem(text: String) {
    Text(
        text = "분석 · $text",
        modifier = Modifier.padding(top = 6.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.caption2,
    )
}
