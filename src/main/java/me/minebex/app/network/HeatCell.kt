/*
 * Holds one latitude/longitude point paired with an integer weight.
 */
package me.minebex.app.network

data class HeatCell(
  val lat: Double,
  val lng: Double,
  val weight: Int
)
