package me.minebex.wear.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import java.util.Locale

@Composable
internal fun ElapsedTimeItem(min: Long, sec: Long) {
    // Locale.ROOT keeps ASCII digits whatever the device locale. %02d pads each part, e.g.
    // min=5, sec=7 gives "05:07"; values above 99 widen.
    Text(
        text = String.format(Locale.ROOT, "%02d:%02d", min, sec),
        modifier = Modifier.padding(vertical = 4.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.title2,
    )
}
