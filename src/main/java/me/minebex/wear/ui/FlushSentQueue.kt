/*
 * Flushes RetransmitQueue with the app context and returns the Int it reports.
 */
package me.minebex.wear.ui

import me.minebex.wear.sync.RetransmitQueue

internal suspend fun MatchController.flushSentQueue(): Int = RetransmitQueue.flush(appContext)
