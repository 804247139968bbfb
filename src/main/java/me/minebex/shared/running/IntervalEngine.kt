/*
 * Runs one RunSession as a pure state machine: commands and periodic ticks go in, and lists of
 * RunCoachEvent come out. The phases are walked in order. start resets every counter and must be
 * called first. Before start or after finishing, the pause, resume, skipPhase, stop and onTick
 * calls return empty lists. Each onTick adds time and distance, then emits km splits, minute
 * updates and remaining-time warnings, and moves to the next phase once its time or distance
 * target is met. Stepping past the last phase emits Finished. state reads the shared counters
 * without changing them.
 */
package me.minebex.shared.running

import kotlin.ranges.coerceAtLeast

/**
 * 순수 상태머신 — UI/TTS/센서/타이머 안 만짐.
 *
 * 호출 방식:
 *   - 1초 주기로 onTick(delta, cumulativeDistance) 호출 → 발생한 RunCoachEvent 목록 반환
 *   - start/pause/resume/skipPhase/stop 명령 → 즉시 RunCoachEvent 목록 반환
 *   - 현재 상태는 [state] 로 조회
 *
 * 시간·거리 인풋은 외부에서 안전하게 검증된 값만 넣어야 함.
 */
class IntervalEngine(
    val session: RunSession,
    /** 1분 마다 페이스 안내 발화 (default ON). */
    private val announceMinuteUpdate: Boolean = true,
) {
    private val phases = session.phases

    private var phaseIdx = 0
    private var phaseSec = 0           // 현재 phase 안에서 누적 시간
    private var totalSec = 0           // 세션 누적
    private var distanceM = 0.0        // 세션 누적 (외부에서 cumulative 전달)
    /**
     * Distance at which the current phase began. Phase distance targets are measured from here,
     * not from zero.
     */
    private var phaseStartDistanceM = 0.0

    private var started = false
    private var paused = false
    private var finished = false

    // 발화 트리거 추적
    private var lastKmAnnounced = 0
    /**
     * totalSec at the previous split, so a lap time is just the difference in totalSec.
     */
    private var lastKmAtSec = 0
    private var lastAnnouncedMinute = 0
    private var warned1Min = false
    private var warned10Sec = false

    fun start(): List<RunCoachEvent> {
        // started is never cleared, so start works only once per engine, even after stop.
        if (started) return emptyList()
        started = true
        paused = false
        finished = false
        phaseIdx = 0; totalSec = 0; phaseSec = 0; distanceM = 0.0
        phaseStartDistanceM = 0.0
        resetPhaseFlags()
        // An empty session finishes at once with zero totals and emits no Started event.
        val first = phases.firstOrNull() ?: run {
            finished = true
            return listOf(RunCoachEvent.Finished(totalSec = 0, distanceM = 0.0, avgPaceSecPerKm = 0))
        }
        return listOf(
            RunCoachEvent.Started(session, first),
            RunCoachEvent.PhaseChanged(first, next = phases.getOrNull(1), phaseNo = 1, phaseTotal = phases.size),
        )
    }

    fun pause(): List<RunCoachEvent> {
        if (!started || finished || paused) return emptyList()
        paused = true
        return listOf(RunCoachEvent.Paused)
    }

    fun resume(): List<RunCoachEvent> {
        if (!started || finished || !paused) return emptyList()
        paused = false
        return listOf(RunCoachEvent.Resumed)
    }

    fun skipPhase(): List<RunCoachEvent> {
        if (!started || finished) return emptyList()
        return advancePhase()
    }

    fun stop(): List<RunCoachEvent> {
        if (!started || finished) return emptyList()
        finished = true
        return listOf(RunCoachEvent.Finished(totalSec, distanceM, avgPace()))
    }

    /**
     * 1초마다 호출. cumulativeDistanceM은 GPS 누적 (외부 검증된 값).
     * delta는 이번 tick 시간 (보통 1).
     */
    fun onTick(deltaSec: Int = 1, cumulativeDistanceM: Double = distanceM): List<RunCoachEvent> {
        // Ticks arriving while paused are dropped entirely, so paused time adds to no counter.
        if (!started || finished || paused) return emptyList()
        val events = mutableListOf<RunCoachEvent>()

        totalSec += deltaSec
        phaseSec += deltaSec
        // Distance never goes down: a lower reading keeps the old value. Calling with the default
        // parameter keeps the distance unchanged.
        distanceM = cumulativeDistanceM.coerceAtLeast(distanceM)

        val current = phases.getOrNull(phaseIdx) ?: run {
            finished = true
            events += RunCoachEvent.Finished(totalSec, distanceM, avgPace())
            return events
        }

        // 1km 돌파 — splits 누적
        val kmNow = (distanceM / 1000).toInt()
        // At most one split is emitted per tick. A jump from 0 to 2300 m emits km 1 now and km 2
        // on the next tick.
        if (kmNow >= lastKmAnnounced + 1) {
            val newKm = lastKmAnnounced + 1
            val lapSec = totalSec - lastKmAtSec
            events += RunCoachEvent.KmSplit(
                km = newKm,
                lapPaceSecPerKm = lapSec.coerceAtLeast(0),
                avgPaceSecPerKm = avgPace(),
            )
            lastKmAnnounced = newKm
            lastKmAtSec = totalSec
        }

        // 1분 마다 페이스 안내
        if (announceMinuteUpdate) {
            val minuteNow = totalSec / 60
            // With 1-second deltas this fires once, at totalSec 60, 120 and so on. A larger delta
            // reports only the latest minute.
            if (minuteNow >= lastAnnouncedMinute + 1) {
                lastAnnouncedMinute = minuteNow
                events += RunCoachEvent.MinuteUpdate(minuteNow, distanceM, avgPace())
            }
        }

        // 남은시간 1분 / 10초 트리거
        current.durationSec?.let { total ->
            val remain = total - phaseSec
            // The 56..60 window tolerates deltas above 1, and the flag keeps it to one warning per
            // phase. Example: with total 300, the warning fires at phaseSec 240, where remain is
            // 60. Phases of 90 s or less get no warning.
            if (!warned1Min && remain in 56..60 && total > 90) {
                warned1Min = true
                events += RunCoachEvent.OneMinuteLeft(current)
            }
            if (!warned10Sec && remain in 8..10 && total > 20) {
                warned10Sec = true
                events += RunCoachEvent.TenSecondsLeft(current)
            }
        }

        // phase 완료 체크
        val timeDone = current.durationSec?.let { phaseSec >= it } ?: false
        // Whichever target is met first ends the phase. A phase with neither target ends only
        // through skipPhase.
        val distDone = current.distanceM?.let { (distanceM - phaseStartDistanceM) >= it } ?: false
        if (timeDone || distDone) {
            events += advancePhase()
        }
        return events
    }

    private fun advancePhase(): List<RunCoachEvent> {
        val events = mutableListOf<RunCoachEvent>()
        // phaseIdx may reach phases.size here, after which getOrNull yields null for the current
        // phase.
        phaseIdx += 1
        phaseSec = 0
        // Any overshoot of the previous phase's distance is not carried into the next one.
        phaseStartDistanceM = distanceM
        resetPhaseFlags()
        val next = phases.getOrNull(phaseIdx)
        if (next == null) {
            finished = true
            events += RunCoachEvent.Finished(totalSec, distanceM, avgPace())
        } else {
            events += RunCoachEvent.PhaseChanged(
                phase = next,
                next = phases.getOrNull(phaseIdx + 1),
                phaseNo = phaseIdx + 1,
                phaseTotal = phases.size,
            )
        }
        return events
    }

    private fun resetPhaseFlags() {
        warned1Min = false
        warned10Sec = false
    }

    private fun avgPace(): Int {
        // Below 50 m, 0 is returned, which formatPace and speakPace render as a placeholder.
        // Example: 600 s over 2000 m gives 300 sec/km.
        if (distanceM < 50) return 0
        return ((totalSec / distanceM) * 1000).toInt() // sec/km
    }

    val state: RunEngineState
        get() {
            val current = phases.getOrNull(phaseIdx)
            val active = started && !finished
            return RunEngineState(
                running = active,
                paused = paused,
                finished = finished,
                phaseIndex = phaseIdx,
                phaseTotal = phases.size,
                currentPhase = current,
                nextPhase = phases.getOrNull(phaseIdx + 1),
                phaseElapsedSec = phaseSec,
                phaseRemainSec = current?.durationSec?.let { (it - phaseSec).coerceAtLeast(0) },
                phaseRemainM = current?.distanceM?.let {
                    (it - (distanceM - phaseStartDistanceM)).coerceAtLeast(0.0)
                },
                totalElapsedSec = totalSec,
                distanceM = distanceM,
                avgPaceSecPerKm = avgPace(),
            )
        }

    companion object {
        fun formatPace(secPerKm: Int): String {
            if (secPerKm <= 0) return "--'--\""
            val m = secPerKm / 60
            val s = secPerKm % 60
            // Example: 330 gives 5'30" with the seconds zero-padded.
            return "%d'%02d\"".format(m, s)
        }

        /** TTS 친화 텍스트 (한국어 발음). */
        fun speakPace(secPerKm: Int): String {
            if (secPerKm <= 0) return "측정 중"
            val m = secPerKm / 60
            val s = secPerKm % 60
            // Example: 300 gives minutes only, while 330 adds a 30-second part.
            return if (s > 0) "${m}분 ${s}초" else "${m}분"
        }
    }
}
