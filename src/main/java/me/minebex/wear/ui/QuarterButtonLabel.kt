/*
 * Chooses the match button text by precedence: busy first, then recording, then an active run,
 * then an assigned quarter, and otherwise the default start text.
 */
package me.minebex.wear.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.wear.compose.material.Text

@Composable
internal fun QuarterButtonLabel(
  assigned: MatchController.AssignedQuarter?,
  state: State<MatchController.UiState>,
  runState: State<RunController.State>,
) {
  Text(
    when {
      state.value.busy -> "처리 중…"
      state.value.recording -> "경기 종료"
      runState.value.running -> "러닝 중…"
      // A quarter with a null label falls back to the generic quarter word.
      assigned != null -> "${assigned.label ?: "쿼터"} 시작"
      else -> "경기 시작"
    }
  )
}
