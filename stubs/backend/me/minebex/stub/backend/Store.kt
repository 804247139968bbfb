// Backend stand-in: keeps matches, tracks, splits and quarters in memory while it runs and answers
// from them. Tracks and splits are kept per user, so a player's upload to a coach's match stays theirs.
package me.minebex.stub.backend

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import com.google.gson.JsonObject
import me.minebex.shared.network.ActiveQuarterResponse
import me.minebex.shared.network.Analytics
import me.minebex.shared.network.ConditionMetric
import me.minebex.shared.network.CreateMatchRequest
import me.minebex.shared.network.CreateMatchResponse
import me.minebex.shared.network.CreateQuarterRequest
import me.minebex.shared.network.MatchSummary
import me.minebex.shared.network.QuarterResponse
import me.minebex.shared.network.SplitListResponse
import me.minebex.shared.network.SplitUpload
import me.minebex.shared.network.TrackPoint
import me.minebex.shared.network.TrackResponse
import me.minebex.shared.network.UploadSplitsRequest
import me.minebex.shared.network.UploadSplitsResponse
import me.minebex.shared.network.UploadTrackRequest
import me.minebex.shared.network.UploadTrackResponse

/** One track upload: a later upload for the same user and quarter replaces it (a retried send adds nothing). */
internal class Upload(val points: List<TrackPoint>, val metrics: List<ConditionMetric>, val weightKg: Int?)

internal class Match(val id: String, val owner: String, val title: String?, val teamId: String?, val sport: String, val startedAt: Long) {
    val tracks = LinkedHashMap<Pair<String, String?>, Upload>()
    val splits = HashMap<String, List<SplitUpload>>()
    var endedAt: Long? = null
    fun uploads(user: String, quarterId: String?) =
        tracks.filterKeys { it.first == user && (quarterId == null || it.second == quarterId) }.values.toList()
}

internal class Quarter(val id: String, val match: Match, val label: String?, val durationMin: Int) {
    var status = "READY"
    var startedAt: Long? = null
    var endedAt: Long? = null
    var seq = 0L
}

internal object Store {
    private val matches = LinkedHashMap<String, Match>()
    private val quarters = HashMap<String, Quarter>()
    /** Best top speed per user over all uploads: the base of the personal sprint threshold. */
    private val bestKmh = HashMap<String, Double>()
    private var commandSeq = 0L
    /** The quarter of the latest coach command; the stand-in treats all users as one team. */
    private var lastCommanded: Quarter? = null

    private val isoFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    fun iso(ms: Long?): String? = ms?.let { isoFmt.format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())) }
    private fun newId() = UUID.randomUUID().toString()

    fun match(id: String) = matches[id] ?: throw HttpError(404, "match not found: $id")

    fun createMatch(user: String, r: CreateMatchRequest): CreateMatchResponse {
        val m = Match(newId(), user, r.title, r.teamId, r.sport ?: "SOCCER", System.currentTimeMillis())
        matches[m.id] = m
        return CreateMatchResponse(m.id, m.teamId, m.sport, iso(m.startedAt), "IN_PROGRESS")
    }

    /**
     * The user's own matches and those they uploaded to, newest first, each with its numbers from the
     * stored track, plus the track times that the phone's fuller MatchSummary (me.minebex.app.network) reads.
     */
    fun listMatches(user: String, sport: String?, limit: Int?): Map<String, List<JsonObject>> {
        val list = matches.values
            .filter { (it.owner == user || it.tracks.keys.any { k -> k.first == user }) && (sport == null || it.sport == sport) }
            .map { m ->
                val ups = m.uploads(user, null)
                val pts = ups.flatMap { it.points }
                val a = if (pts.isEmpty()) null else analyticsOf(user, ups)
                val o = gson.toJsonTree(MatchSummary(m.id, m.sport, m.title, iso(m.startedAt), a?.totalDistanceKm,
                    a?.maxSpeedKmh, a?.avgSpeedKmh, a?.sprintCount, a?.hsrCount, a?.personalSprintCount, a?.calories)).asJsonObject
                o.addProperty("trackStartAt", iso(pts.minOfOrNull { it.t }))
                o.addProperty("trackEndAt", iso(pts.maxOfOrNull { it.t }))
                o.addProperty("endedAt", iso(m.endedAt))
                o.addProperty("durationSec", a?.durationSec)
                (pts.minOfOrNull { it.t } ?: m.startedAt) to o
            }
            .sortedByDescending { it.first }.map { it.second }
        return mapOf("matches" to if (limit != null && limit > 0) list.take(limit) else list)
    }

    fun uploadTrack(m: Match, user: String, r: UploadTrackRequest): UploadTrackResponse {
        val up = Upload(r.points.orEmpty(), r.metrics.orEmpty(), r.weightKg)
        m.tracks[user to r.quarterId] = up
        m.endedAt = System.currentTimeMillis()
        val a = analyticsOf(user, listOf(up))
        bestKmh[user] = maxOf(bestKmh[user] ?: 0.0, a.maxSpeedKmh)
        return UploadTrackResponse(m.id, r.quarterId, a, a.conditionSummary)
    }

    fun analytics(m: Match, user: String, quarterId: String?) = analyticsOf(user, m.uploads(user, quarterId))

    private fun analyticsOf(user: String, ups: List<Upload>): Analytics = Compute.analytics(ups, bestKmh[user] ?: 0.0)

    fun track(m: Match, user: String, quarterId: String?, max: Int?): TrackResponse {
        val ups = m.uploads(user, quarterId)
        val pts = ups.flatMap { it.points }.sortedBy { it.t }
        val out = if (max != null && max > 0 && pts.size > max) Compute.downsample(pts, max) else pts
        val markers = Compute.minuteMarkers(pts, ups.flatMap { it.metrics })
        return TrackResponse(m.id, quarterId, pts.size, out.size, out !== pts, out, markers)
    }

    fun uploadSplits(m: Match, user: String, r: UploadSplitsRequest): UploadSplitsResponse {
        m.splits[user] = r.splits.orEmpty()
        return UploadSplitsResponse(m.id, m.splits[user]!!.size)
    }

    fun splits(m: Match, user: String): SplitListResponse {
        val (stats, summary) = Compute.splits(m.splits[user].orEmpty())
        return SplitListResponse(m.id, stats, summary)
    }

    // ---------- quarters: the coach creates, starts and stops them; watches poll me/active-quarter ----------

    private fun ownQuarter(id: String, user: String) = (quarters[id] ?: throw HttpError(404, "quarter not found: $id"))
        .also { if (it.match.owner != user) throw HttpError(403, "only the match's creator drives its quarters") }

    fun createQuarter(m: Match, user: String, r: CreateQuarterRequest): QuarterResponse {
        if (m.owner != user) throw HttpError(403, "only the match's creator adds quarters")
        val n = quarters.values.count { it.match === m } + 1
        val q = Quarter(newId(), m, r.label ?: "${n}쿼터", r.durationMin ?: 25)
        quarters[q.id] = q
        return quarterResponse(q)
    }

    private fun quarterResponse(q: Quarter) =
        QuarterResponse(q.id, q.match.id, q.label, q.durationMin, q.status, iso(q.startedAt), iso(q.endedAt))

    /** start sets RECORDING, stop sets DONE; each command gets the next sequence number. */
    fun command(id: String, user: String, start: Boolean): Map<String, Any?> {
        val q = ownQuarter(id, user)
        val now = System.currentTimeMillis()
        if (start) { q.status = "RECORDING"; q.startedAt = now; q.endedAt = null } else { q.status = "DONE"; q.endedAt = now }
        q.seq = ++commandSeq
        lastCommanded = q
        return mapOf("quarterId" to q.id, "matchId" to q.match.id, "status" to q.status, "commandSeq" to q.seq,
            "startedAt" to iso(q.startedAt), "endedAt" to iso(q.endedAt))
    }

    fun activeQuarter(): ActiveQuarterResponse {
        val q = lastCommanded ?: return ActiveQuarterResponse()
        return ActiveQuarterResponse(q.status == "RECORDING", q.status, q.id, q.match.id, q.match.teamId, q.label,
            q.durationMin, q.match.title, null, iso(q.startedAt), iso(q.endedAt), q.seq)
    }
}
