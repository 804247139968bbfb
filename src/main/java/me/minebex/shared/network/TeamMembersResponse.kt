package me.minebex.shared.network

/** Membership list for one team. */
data class TeamMembersResponse(
    val teamId: String,
    val name: String?,
    /** The team's invite code; null when absent. */
    val inviteCode: String? = null,
    val members: List<TeamMember> = emptyList(),
)
