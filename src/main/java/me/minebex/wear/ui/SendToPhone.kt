/*
 * Passes one id's points to PhoneTrackSender with weight fixed at 70 and returns its Boolean.
 */
package me.minebex.wear.ui

import me.minebex.shared.network.TrackPoint
import me.minebex.wear.sync.PhoneTrackSender

internal suspend fun sendToPhone(
    controller: MatchController,
    id: String,
    points: List<TrackPoint>,
): Boolean = PhoneTrackSender.send(
    controller.appContext,
    id,
    points,
    weightKg = 70,
)
