/*
 * Request payload adding a user; only userId is required, others default to null.
 */
package me.minebex.shared.network

data class AddMemberRequest(
    val userId: String,
    val name: String? = null,
    val position: String? = null
)
