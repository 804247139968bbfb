/*
 * Announces a finished match upload through a broadcast; receivers match the action string and
 * read the id from the matchId extra.
 */
package me.minebex.app.sync

import android.content.Context
import android.content.Intent

/** Broadcasts within the app that a match finished uploading. */
object MatchEvents {

    const val ACTION_MATCH_UPLOADED = "me.minebex.app.MATCH_UPLOADED"
    const val EXTRA_MATCH_ID = "matchId"

    fun notifyUploaded(context: Context, matchId: String) {
        val app = context.applicationContext
        val intent = Intent(ACTION_MATCH_UPLOADED).apply {
            // Restricts delivery to this app's own package.
            setPackage(app.packageName)
            putExtra(EXTRA_MATCH_ID, matchId)
        }
        app.sendBroadcast(intent)
    }
}
