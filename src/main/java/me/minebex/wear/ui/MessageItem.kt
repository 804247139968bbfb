/*
 * Shows a message string unchanged as a small centered caption in the theme's error colour, with 4
 * dp of space above and 2 dp below.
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
internal fun MessageItem(msg: String) {
    Text(
        text = msg,
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
        color = MaterialTheme.colors.error,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.caption2,
    )
}
