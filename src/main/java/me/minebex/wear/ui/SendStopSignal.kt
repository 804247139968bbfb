/*
 * Passes the match id to sendMatchSignal on the stop path and returns its Boolean.
 */
package me.minebex.wear.ui

import me.minebex.wear.sync.PhoneTrackSender

internal suspend fun MatchController.sendStopSignal(id: String): Boolean =
    PhoneTrackSender.sendMatchSignal(appContext, "/footairun/match/stop", id)
