/*
 * Passes the match id to sendMatchSignal on the start path and returns its Boolean.
 */
package me.minebex.wear.ui

import me.minebex.wear.sync.PhoneTrackSender

internal suspend fun MatchController.sendStartSignal(id: String): Boolean =
    PhoneTrackSender.sendMatchSignal(appContext, "/footairun/match/start", id)
