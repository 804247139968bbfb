package me.minebex.shared.sync

/**
 * Wear OS sync paths, data keys and run commands.
 */
object WearSync {
    // --- Auth sync ---
    const val PATH_AUTH_SYNC = "/footairun/auth"
    /**
     * These key strings are the names both ends of the Wear OS sync read and write, so renaming
     * one breaks pairing with a peer still using the old name.
     */
    const val KEY_ID_TOKEN = "idToken"
    const val KEY_REFRESH_TOKEN = "refreshToken"
    const val KEY_ACCESS_TOKEN = "accessToken"
    const val KEY_EMAIL = "email"
    const val KEY_EXPIRES_IN = "expiresIn"

    // --- Live match start/stop ---
    const val PATH_MATCH_START = "/footairun/match/start"
    const val PATH_MATCH_STOP = "/footairun/match/stop"

    // --- Active-match metadata ---
    const val PATH_ACTIVE_MATCH = "/footairun/match/active"
    const val KEY_ACTIVE = "active"
    const val KEY_MATCH_ID = "matchId"
    const val KEY_TS = "ts"
    /** Live metrics path. */
    const val PATH_LIVE_METRICS = "/footairun/live"

    // --- Running ---
    // Run command path, its keys and the supported commands.
    const val PATH_RUN_COMMAND = "/footairun/run/command"
    const val KEY_RUN_CMD = "cmd"
    const val KEY_RUN_PLAN_ID = "planId"
    const val KEY_RUN_WEEK = "week"
    const val KEY_RUN_SESSION = "session"
    /**
     * Command values travel under KEY_RUN_CMD; senders and receivers must use these exact
     * spellings.
     */
    const val RUN_CMD_START = "START"
    const val RUN_CMD_PAUSE = "PAUSE"
    const val RUN_CMD_RESUME = "RESUME"
    const val RUN_CMD_SKIP = "SKIP"
    const val RUN_CMD_STOP = "STOP"
    // Live run metrics snapshot path.
    const val PATH_RUN_METRICS = "/footairun/run/metrics"

    // Track upload path.
    const val PATH_TRACK_UPLOAD = "/footairun/track"
}
