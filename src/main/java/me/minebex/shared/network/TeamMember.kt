/*
 * Holds one team member's data; every field but userId has a default, and role defaults to MEMBER.
 */
package me.minebex.shared.network

data class TeamMember(
    val userId: String,
    val name: String? = null,
    val position: String? = null,
    val role: String = "MEMBER",
    val joinedAt: String? = null
)
