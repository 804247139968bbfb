/*
 * Title and teamId must be passed even when null; sport may be omitted.
 */
package me.minebex.shared.network

public data class CreateMatchRequest(
    val title: String?,
    val teamId: String?,
    val sport: String? = null,
)
