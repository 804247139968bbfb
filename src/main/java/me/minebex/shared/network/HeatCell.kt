/*
 * Immutable point with latitude, longitude and an integer weight.
 */
package me.minebex.shared.network

data class HeatCell(val lat: Double, val lng: Double, val weight: Int)
