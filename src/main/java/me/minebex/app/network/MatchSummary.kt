/*
 * Summarizes one match: sport defaults to SOCCER, stats are nullable, times stay as strings, and
 * the later optional fields default to null.
 */
package me.minebex.app.network

data class MatchSummary(
  val matchId: String,
  val sport: String = "SOCCER",
  val title: String?,
  val date: String?,

  val distanceKm: Double?,
  val maxSpeedKmh: Double?,
  val avgSpeedKmh: Double?,

  val sprintCount: Int?,
  val hsrCount: Int? = null,
  val personalSprintCount: Int? = null,  // 본인만
  val calories: Double?,

  // 시간 :
  val trackStartAt: String? = null,
  val trackEndAt: String? = null,
  val endedAt: String? = null,
  val durationSec: Double? = null
)
