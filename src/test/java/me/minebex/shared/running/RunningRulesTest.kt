/*
 * Checks the running rules. IntervalEngine returns coach events from start, onTick, pause, resume,
 * skipPhase and stop. onTick takes seconds since the last tick and the total distance so far.
 * SplitRecorder closes a split at each kilometre of location fixes, drops inaccurate fixes and
 * jumps, and counts climbs only in steps of at least 3 m. BuiltInPlans builds the fixed plans. The
 * three-phase session covers both time-based and distance-based phase ends.
 */
package me.minebex.shared.running

import me.minebex.shared.running.RunCoachEvent.Finished
import me.minebex.shared.running.RunCoachEvent.KmSplit
import me.minebex.shared.running.RunCoachEvent.MinuteUpdate
import me.minebex.shared.running.RunCoachEvent.OneMinuteLeft
import me.minebex.shared.running.RunCoachEvent.PhaseChanged
import me.minebex.shared.running.RunCoachEvent.TenSecondsLeft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RunningRulesTest {
    private val session = RunSession(1, 1, "t", listOf(
        RunPhase(0, PhaseKind.WARMUP, "워밍업", durationSec = 120),
        RunPhase(1, PhaseKind.RUN, "달리기", distanceM = 1000),
        RunPhase(2, PhaseKind.COOLDOWN, "쿨다운", durationSec = 30),
    ))

    @Test fun engineWalksPhasesByTimeAndDistanceWithWarningsAndSplits() {
        val e = IntervalEngine(session)
        val start = e.start()
        // PhaseChanged carries the phase entered, the one after it, its 1-based number and the
        // phase count.
        assertEquals(PhaseChanged(session.phases[0], session.phases[1], 1, 3), start[1])
        val atMinute = e.onTick(60, 0.0)
        // 60 s into the 120 s warm-up, a minute update and the one-minute warning come together.
        assertTrue(atMinute[0] is MinuteUpdate && atMinute[1] is OneMinuteLeft)
        // 110 s in, 10 s are left, so only that warning fires.
        assertEquals(listOf(TenSecondsLeft(session.phases[0])), e.onTick(50, 0.0))
        // The last 10 s end the warm-up and enter the 1000 m run as phase 2.
        assertEquals(PhaseChanged(session.phases[1], session.phases[2], 2, 3), e.onTick(10, 0.0).last())
        assertEquals(emptyList<RunCoachEvent>(), e.onTick(1, 500.0))
        // Half of the 1000 m run is covered at a total distance of 500.
        assertEquals(500.0, e.state.phaseRemainM!!, 0.0)
        // A lower distance reading does not move the distance back or create a split.
        assertEquals(emptyList<RunCoachEvent>(), e.onTick(1, 400.0).filterIsInstance<KmSplit>()) // never backwards
        val km = e.onTick(1, 1000.0)
        // The first km is reached at 120 + 1 + 1 + 1 = 123 s, so both time fields are 123.
        assertEquals(KmSplit(1, 123, 123), km[0])
        assertEquals(3, (km[1] as PhaseChanged).phaseNo)
        assertEquals(30, e.state.phaseRemainSec)
    }

    @Test fun enginePauseSkipAndStop() {
        val e = IntervalEngine(session, announceMinuteUpdate = false)
        // Pausing before start does nothing.
        assertEquals(emptyList<RunCoachEvent>(), e.pause()) // not started
        e.start()
        assertEquals(listOf(RunCoachEvent.Paused), e.pause())
        assertEquals(emptyList<RunCoachEvent>(), e.onTick(100, 0.0))
        // Ticks while paused add no time.
        assertTrue(e.state.running && e.state.paused && e.state.totalElapsedSec == 0)
        assertEquals(2, (e.skipPhase().single() as PhaseChanged).phaseNo) // allowed while paused
        assertEquals(listOf(RunCoachEvent.Resumed), e.resume())
        e.skipPhase()
        // The first skip enters the cooldown, and skipping the last phase finishes the run.
        assertTrue(e.skipPhase().single() is Finished)
        assertTrue(e.state.finished && !e.state.running)
        // Stopping a run that has already finished returns no event.
        assertEquals(emptyList<RunCoachEvent>(), e.stop())

        val f = IntervalEngine(session)
        f.start(); f.onTick(300, 1500.0)
        // 300 s over 1500 m is 200 s per km, which is 3'20".
        assertEquals(Finished(300, 1500.0, 200), f.stop().single())
        assertEquals("3'20\"", IntervalEngine.formatPace(200))
        // A pace of 0 is spoken as still being measured.
        assertEquals("측정 중", IntervalEngine.speakPace(0))
    }

    // 0.0009° of latitude is about 100.07 m.
    private fun SplitRecorder.fix(i: Int, acc: Float = 5f, alt: Double? = null) =
        onLocation(37.0 + i * 0.0009, 127.0, (i + 1) * 30_000L, acc, alt)

    @Test fun splitRecorderClosesSplitsKeepsPartialAndGatesAccuracy() {
        val r = SplitRecorder()
        r.onSensor(heartRate = 150, cadence = 170.0)
        // Fixes 0 to 9 cover nine steps of about 900.6 m, so no split has closed yet.
        for (i in 0..9) assertNull(r.fix(i))
        // With a 50 m accuracy this far jump is ignored, so it adds no distance and no time.
        assertNull(r.onLocation(38.0, 127.0, 301_000L, 50f)) // inaccurate jump: ignored
        // The tenth step passes 1 km. From the fix at 30 s to the one at 330 s is 300 s.
        val split = r.fix(10)!!
        assertEquals(1, split.splitNo)
        assertEquals(300, split.durationSec)
        assertEquals(299, split.paceSecPerKm)
        // The heart rate from onSensor counts toward split 1, but not toward the partial split.
        assertEquals(150, split.avgHeartRate)
        r.fix(11); r.fix(12)
        // Two more steps are about 200 m, which is below the 300 m minimum, so no partial split is
        // made. The later finish call still returns it.
        assertNull(r.finish(390_000L, minPartialM = 300.0))
        val partial = r.finish(390_000L)!!
        assertTrue(partial.partial && partial.splitNo == 2 && partial.avgHeartRate == null)
        assertEquals(200.15, partial.distanceM, 0.1)
        assertEquals(2, r.splits().size)
    }

    @Test fun splitRecorderElevationNeedsThreeMetreSteps() {
        val r = SplitRecorder()
        // The 10 m comes from 100→104 (+4) and 104→110 (+6). The 2 m rise and the drops add
        // nothing.
        listOf(100.0, 102.0, 104.0, 103.0, 110.0, 108.0).forEachIndexed { i, alt -> r.fix(i, alt = alt) }
        assertEquals(10.0, r.totalElevationGainM, 1e-9)
        r.onLocation(40.0, 127.0, 200_000L, 5f) // a 300 km jump adds no distance
        // Five steps of about 100.07 m.
        assertEquals(500.4, r.totalDistanceM, 0.1)
    }

    @Test fun builtInPlansAsBuilt() {
        val run30 = BuiltInPlans.run30Challenge()
        // The run30 plan has 24 sessions.
        assertEquals(24, run30.sessions.size)
        val w1 = run30.sessionOf(1, 2)!!
        assertEquals("1주 2일차", w1.title)
        assertEquals(17, w1.phases.size)
        assertEquals("달리기 1분, 1/8회", w1.phases[1].announceText())
        // Week 8, day 3: 5 minutes, 30 minutes, 5 minutes.
        assertEquals(listOf(300, 1800, 300), run30.sessionOf(8, 3)!!.phases.map { it.durationSec })
        // 300 + 1800 + 300 s gives 40 minutes in total, 30 of them running.
        assertEquals("총 40분 · 달리기 30분", run30.sessionOf(8, 1)!!.summary())

        val tenK = BuiltInPlans.tenK()
        assertEquals(12, tenK.sessions.size)
        val intervals = tenK.sessionOf(4, 1)!!.phases
        // Four 1500 m runs separated by three walks.
        assertEquals(listOf(1500, 1500, 1500, 1500), intervals.filter { it.kind == PhaseKind.RUN }.map { it.distanceM })
        assertEquals(3, intervals.count { it.kind == PhaseKind.WALK })
        assertEquals(10000, tenK.sessionOf(4, 3)!!.totalDistanceM)

        val free = BuiltInPlans.freeRun(20)
        // freeRun(20) is one phase of 20 × 60 = 1200 s.
        assertEquals(1200, free.sessions.single().phases.single().durationSec)
        // all() returns the plans in this order.
        assertEquals(listOf("run30", "tenk", "free"), BuiltInPlans.all().map { it.id })
    }
}
