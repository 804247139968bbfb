/*
 * Turns a toggle callback into a no-argument action that passes it the recording flag read at each
 * call.
 */
package me.minebex.wear.ui

import androidx.compose.runtime.State

private class ToggleRecordingAction(
    private val onToggle: (Boolean) -> Unit,
    private val state: State<MatchController.UiState>,
) : () -> Unit {
    override fun invoke() {
        onToggle(state.value.recording)
    }
}
