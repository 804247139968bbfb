package me.minebex.shared.running

/**
 * 내장 트레이닝 플랜 (ko).
 */
object BuiltInPlans {

    /** 30분 연속 달리기 도전 — 8주 × 3회/주, 점진적 분산. */
    fun run30Challenge(): RunPlan {
        // 8주 동안 run:walk 비율을 점진적으로 늘려 30분 연속 도달.
        val weeks = listOf(
            Triple(60, 90, 8),   // 1주: 60s run / 90s walk × 8
            Triple(90, 90, 7),   // 2주
            Triple(120, 90, 6),  // 3주
            Triple(180, 90, 5),  // 4주
            Triple(300, 90, 4),  // 5주
            Triple(480, 120, 3), // 6주
            Triple(900, 120, 2), // 7주: 15min run × 2
            Triple(1800, 0, 1),  // 8주: 30min 완주
        )
        val sessions = mutableListOf<RunSession>()
        // Each row makes three identical sessions, so 8 rows give 24. Week 1 has warmup, 8 runs, 7
        // walks and cooldown, 17 phases in all.
        weeks.forEachIndexed { idx, (runSec, walkSec, reps) ->
            val week = idx + 1
            for (day in 1..3) {
                val phases = mutableListOf<RunPhase>()
                phases += RunPhase(0, PhaseKind.WARMUP, "워밍업 걷기", 300)
                for (r in 1..reps) {
                    // Round labels stay null when there is a single rep.
                    phases += RunPhase(phases.size, PhaseKind.RUN, "달리기", runSec, null,
                        repeatIndex = if (reps > 1) r else null, repeatTotal = if (reps > 1) reps else null)
                    // A walk goes only between runs, never after the last one. Week 8, with one
                    // rep and no walk, is warmup, one 1800s run and cooldown.
                    if (walkSec > 0 && r < reps) {
                        phases += RunPhase(phases.size, PhaseKind.WALK, "걷기", walkSec,
                            repeatIndex = r, repeatTotal = reps)
                    }
                }
                phases += RunPhase(phases.size, PhaseKind.COOLDOWN, "쿨다운 걷기", 300)
                // A week's three days share its week number and are told apart by the session
                // number. Remapping keeps each phase index equal to its list position.
                sessions += RunSession(
                    week = week,
                    session = day,
                    title = "${week}주 ${day}일차",
                    phases = phases.mapIndexed { i, p -> p.copy(index = i) },
                )
            }
        }
        return RunPlan(
            id = "run30",
            name = "30분 연속 달리기 도전",
            description = "8주 동안 걷기와 달리기를 번갈아 하며 30분 연속 달리기에 도달하는 승급 플랜입니다. 주 3회 진행을 권장합니다.",
            sessions = sessions,
        )
    }

    /** 10K 준비 — 4주 × 3회/주, 인터벌 + 편한 조깅 + 롱런. */
    fun tenK(): RunPlan {
        val sessions = mutableListOf<RunSession>()
        listOf(
            Triple(1, 1000 to 4 /* dist 1km × 4 reps, long 5km */, 5000),
            Triple(2, 1000 to 5, 6000),
            Triple(3, 1200 to 5, 8000),
            Triple(4, 1500 to 4, 10000),
        ).forEach { (week, interval, longRunM) ->
            val (dist, reps) = interval
            // day 1: interval
            val p1 = mutableListOf<RunPhase>()
            p1 += RunPhase(0, PhaseKind.WARMUP, "워밍업 조깅", 600)
            for (r in 1..reps) {
                // Intervals are set by distance in metres with no duration. Week 4 runs 4 × 1500 m
                // with three 120s walks.
                p1 += RunPhase(p1.size, PhaseKind.RUN, "인터벌 달리기", null, dist, r, reps)
                if (r < reps) p1 += RunPhase(p1.size, PhaseKind.WALK, "회복 걷기", 120, repeatIndex = r, repeatTotal = reps)
            }
            p1 += RunPhase(p1.size, PhaseKind.COOLDOWN, "쿨다운 걷기", 300)
            sessions += RunSession(week, 1, "${week}주 1일차 · 인터벌", p1.mapIndexed { i, p -> p.copy(index = i) })

            // day 2: easy
            sessions += RunSession(week, 2, "${week}주 2일차 · 편한 조깅", listOf(
                RunPhase(0, PhaseKind.WARMUP, "워밍업 걷기", 300),
                RunPhase(1, PhaseKind.RUN, "편한 조깅", 1800),
                RunPhase(2, PhaseKind.COOLDOWN, "쿨다운 걷기", 300),
            ))
            // day 3: long run
            sessions += RunSession(week, 3, "${week}주 3일차 · 롱런", listOf(
                RunPhase(0, PhaseKind.WARMUP, "워밍업 걷기", 300),
                RunPhase(1, PhaseKind.RUN, "롱런", distanceM = longRunM),
                RunPhase(2, PhaseKind.COOLDOWN, "쿨다운 걷기", 300),
            ))
        }
        return RunPlan(
            id = "tenk",
            name = "10K 준비",
            description = "4주 동안 거리 인터벌과 롱런을 병행해 10km 완주 체력을 만드는 플랜입니다.",
            sessions = sessions,
        )
    }

    /** 자유 러닝 — 지정한 분 동안 달리는 단일 구간. */
    fun freeRun(minutes: Int = 30): RunPlan {
        // Duration is minutes times 60, so the default 30 gives 1800s. The value is not checked,
        // so zero or negative passes through.
        return RunPlan(
            id = "free",
            name = "자유 러닝",
            description = "구간 안내 없이 원하는 만큼 달립니다. 1km마다 페이스를 음성으로 안내합니다.",
            sessions = listOf(
                RunSession(1, 1, "자유 러닝 ${minutes}분", listOf(
                    RunPhase(0, PhaseKind.RUN, "자유 달리기", durationSec = minutes * 60),
                ))
            ),
        )
    }

    /**
     * Each call builds new plan objects.
     */
    fun all(): List<RunPlan> = listOf(run30Challenge(), tenK(), freeRun())
}
