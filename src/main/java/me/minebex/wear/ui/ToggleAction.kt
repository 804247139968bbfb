/*
 * Builds a click callback that passes onToggle the opposite of the recording flag, read at click
 * time.
 */
package me.minebex.wear.ui

import androidx.compose.runtime.State

internal fun toggleAction(
  onToggle: (Boolean) -> Unit,
  state: State<MatchController.UiState>,
): () -> Unit = { onToggle(!state.value.recording) }
