package me.minebex.shared.running

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON → [RunPlan] 파서.
 *
 * 두 가지 모드 지원:
 *   1) **멀티 세션**: `{ id, name, description, sessions: [{week, session, title, steps:[...]}] }`
 *   2) **단일 세션**: `{ id, name, steps: [...] }` → 이름 있는 single 세션으로 자동 wrap
 *
 * Step 형식:
 *   - 일반 step:    `{ kind, durationMin?, durationSec?, distanceM?, distanceKm?, label? }`
 *   - 그룹:         `{ repeat: N, steps:[ ... ] }` → 재귀 expand, repeatIndex 자동 부여
 */
object IntervalPlanParser {

    /** 단일 plan JSON → [RunPlan] (멀티/단일 자동 판별). 실패 시 null. */
    fun parse(json: String): RunPlan? = try {
        // Malformed JSON or any other exception gives null, the same result as an invalid plan.
        parseObject(JSONObject(json))
    } catch (e: Exception) {
        null
    }

    fun parseObject(root: JSONObject): RunPlan? {
        // id is required; name falls back to the id.
        val id = root.optString("id").takeIf { it.isNotBlank() } ?: return null
        val name = root.optString("name").ifBlank { id }
        val description = root.optString("description", "")

        val sessionList = mutableListOf<RunSession>()

        // (A) 멀티 세션 포맷
        val sessionsArr = root.optJSONArray("sessions")
        // When "sessions" is present, top-level "steps" are ignored. Sessions with no steps or no
        // usable phases are dropped.
        if (sessionsArr != null) {
            for (i in 0 until sessionsArr.length()) {
                val sObj = sessionsArr.optJSONObject(i) ?: continue
                parseSession(sObj)?.let { sessionList += it }
            }
        } else {
            // (B) 단일 세션 fallback — top-level steps 를 가진 포맷
            val steps = root.optJSONArray("steps")
            if (steps != null) {
                val phases = expand(steps)
                if (phases.isNotEmpty()) {
                    sessionList += RunSession(
                        week = 1, session = 1,
                        title = name, phases = phases,
                    )
                }
            }
        }
        // A plan without at least one usable session is rejected.
        if (sessionList.isEmpty()) return null
        return RunPlan(id = id, name = name, description = description, sessions = sessionList)
    }

    private fun parseSession(obj: JSONObject): RunSession? {
        val stepsArr = obj.optJSONArray("steps") ?: return null
        val phases = expand(stepsArr).takeIf { it.isNotEmpty() } ?: return null
        return RunSession(
            week = obj.optInt("week", 1),
            session = obj.optInt("session", 1),
            title = obj.optString("title").ifBlank { "${obj.optInt("week", 1)}주 ${obj.optInt("session", 1)}일차" },
            phases = phases,
        )
    }

    /** steps 배열을 재귀적으로 평면화 (`repeat: N` 그룹 전개). */
    fun expand(steps: JSONArray): List<RunPhase> {
        val out = mutableListOf<RunPhase>()
        expandInto(steps, out, repeatIndex = null, repeatTotal = null)
        // Indices are reassigned in flattened order, so index equals the phase's position in the
        // session.
        return out.mapIndexed { i, p -> p.copy(index = i) }
    }

    private fun expandInto(
        steps: JSONArray,
        out: MutableList<RunPhase>,
        repeatIndex: Int?,
        repeatTotal: Int?,
    ) {
        for (i in 0 until steps.length()) {
            val s = steps.optJSONObject(i) ?: continue
            // 그룹(`repeat` + `steps`)은 평면 phase 가 아니라 자식 step 들을 N배 복제
            val inner = s.optJSONArray("steps")
            if (inner != null) {
                // Missing repeat means 1, and values are clamped to 1..100. In nested groups the
                // inner group's repeatIndex and repeatTotal replace the outer ones.
                val n = s.optInt("repeat", 1).coerceIn(1, 100)
                for (k in 1..n) {
                    expandInto(inner, out, repeatIndex = k, repeatTotal = n)
                }
                continue
            }
            // 일반 phase
            val kind = PhaseKind.from(s.optString("kind"))
            val label = s.optString("label").ifBlank { kind.defaultLabel() }
            val durSec = readDurationSec(s)
            val distM = readDistanceM(s)
            // 시간도 거리도 없는 phase는 의미 없음 — skip
            if ((durSec == null || durSec <= 0) && (distM == null || distM <= 0)) continue
            out += RunPhase(
                index = out.size,
                kind = kind,
                label = label,
                durationSec = durSec,
                distanceM = distM,
                repeatIndex = repeatIndex,
                repeatTotal = repeatTotal,
            )
        }
    }

    private fun readDurationSec(o: JSONObject): Int? {
        // durationSec wins whenever the key exists, even if invalid: durationSec 0 with
        // durationMin 5 gives null. durationMin 1.5 gives 90 s, with fractions truncated.
        if (o.has("durationSec")) return o.optInt("durationSec").takeIf { it > 0 }
        if (o.has("durationMin")) {
            val minutes = o.optDouble("durationMin", 0.0)
            return (minutes * 60).toInt().takeIf { it > 0 }
        }
        return null
    }

    private fun readDistanceM(o: JSONObject): Int? {
        // Same precedence as duration. distanceKm 0.4 gives 400 m.
        if (o.has("distanceM")) return o.optInt("distanceM").takeIf { it > 0 }
        if (o.has("distanceKm")) {
            val km = o.optDouble("distanceKm", 0.0)
            return (km * 1000).toInt().takeIf { it > 0 }
        }
        return null
    }
}
