/*
 * Builds the match screen's scrolling list by adding items to a ScalingLazyListScope, using the
 * match UI state and the run state to decide which rows appear. Fixed header, status,
 * elapsed-time, toggle and footer rows always show. Other rows depend on the recording, running
 * and nullable fields. The callbacks are handed unchanged to the button items.
 */
package me.minebex.wear.ui

import androidx.compose.runtime.State
import androidx.wear.compose.foundation.lazy.ScalingLazyListScope

internal fun ScalingLazyListScope.MatchScreenContent(
  state: State<MatchController.UiState>,
  min: Long,
  sec: Long,
  onToggle: (Boolean) -> Unit,
  runState: State<RunController.State>,
  onRunPause: () -> Unit,
  onRunToggle: (Boolean) -> Unit,
  onCycleMetricMode: () -> Unit,
) {
  item { MatchScreenHeader() }

  item { MatchStatusItem(state) }

  item { MatchHeaderItem(state) }

  // The recording row is shown only while a match is being recorded.
  if (state.value.recording) {
    item { RecordingItem(state) }
  }

  item { ElapsedTimeItem(min, sec) }

  // Optional rows such as this one are added only when their value is non-null.
  state.value.assignedQuarter?.let { assigned ->
    item { AssignedQuarterItem(assigned) }
  }

  state.value.message?.let { msg ->
    item { MessageItem(msg) }
  }

  item { MatchToggleButton(onToggle, state, runState) }

  // While a match records, every run row is left out, including the run message and run toggle.
  if (!state.value.recording) {
    if (runState.value.running) {
      item { RunDistanceText(runState) }
      item { RunTimeText(runState) }
      item { RunPaceItem(runState) }
      item { RunPauseItem(onRunPause, runState) }
    }
    runState.value.message?.let { msg ->
      item { MessageItem(msg) }
    }
    item { RunToggleItem(onRunToggle, runState) }
  }

  // Metric mode can be cycled only when neither a match nor a run is active.
  if (!state.value.recording && !runState.value.running) {
    item { MetricModeItem(onCycleMetricMode, state) }
  }

  state.value.analysisSummary?.let { summary ->
    item { AnalysisSummaryItem(summary) }
  }

  item { MatchScreenFooter() }
}
