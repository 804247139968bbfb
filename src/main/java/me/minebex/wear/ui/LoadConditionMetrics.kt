/*
 * Reads the stored condition rows for one id from the local track database and copies each field
 * into a ConditionMetric.
 */
package me.minebex.wear.ui

import me.minebex.shared.data.TrackDatabase
import me.minebex.shared.network.ConditionMetric

internal suspend fun loadConditionMetrics(
    controller: MatchController,
    id: String,
): List<ConditionMetric> {
    // Order follows the DAO's result, and an id with no rows gives an empty list.
    return TrackDatabase.get(controller.appContext).conditionDao().metricsFor(id).map { e ->
        ConditionMetric(
            t = e.t,
            heartRate = e.heartRate,
            hrv = e.hrv,
            skinTemp = e.skinTemp,
            cadence = e.cadence,
            steps = e.steps,
            spo2 = e.spo2,
            speedKmh = e.speedKmh,
            distanceM = e.distanceM,
            altitudeM = e.altitudeM,
            caloriesKcal = e.caloriesKcal,
        )
    }
}
