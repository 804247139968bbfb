/*
 * Checks that IntervalPlanParser turns plan JSON into sessions of indexed phases. Repeat groups
 * are expanded in place, zero-length steps and empty sessions are dropped, and a single-session
 * form with top-level steps is accepted. Plans with no id, a step with no length, or text that is
 * not JSON give null instead of throwing.
 */
package me.minebex.shared.running

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntervalPlanParserTest {
    @Test fun multiSessionPlanWithRepeatGroups() {
        val plan = IntervalPlanParser.parse("""{"id":"p","name":"Plan","description":"d","sessions":[
            {"week":2,"session":3,"steps":[{"kind":"warmup","durationMin":5},
              {"repeat":3,"steps":[{"kind":"run","distanceKm":0.4},{"kind":"walk","durationSec":90}]},
              {"kind":"cooldown","durationSec":0}]},
            {"week":1,"session":1,"steps":[]}]}""")!!
        assertEquals("d", plan.description)
        assertEquals(1, plan.sessions.size) // a session without phases is dropped
        val s = plan.sessionOf(2, 3)!!
        assertEquals("2주 3일차", s.title)
        // Index 0 is the warm-up, and runs and walks alternate at indexes 1 to 6.
        assertEquals(7, s.phases.size) // warmup + 3 x (run, walk); the zero-length cooldown is skipped
        assertEquals((0..6).toList(), s.phases.map { it.index })
        // durationMin 5 becomes 300 s.
        assertEquals(300, s.phases[0].durationSec)
        // Index 5 is the third run: the warm-up is 0, and runs are 1, 3 and 5.
        val run3 = s.phases[5]
        assertEquals(PhaseKind.RUN, run3.kind)
        // distanceKm 0.4 becomes 400 m.
        assertEquals(400, run3.distanceM)
        assertEquals("달리기 400m, 3/3회", run3.announceText())
    }

    @Test fun singleSessionPlanAndRejectedPlans() {
        // When there is no sessions array, the top-level steps form session 1 of week 1, and the
        // missing name falls back to the id.
        val plan = IntervalPlanParser.parse("""{"id":"one","steps":[{"kind":"run","durationSec":600,"label":"조깅"}]}""")!!
        assertEquals("one", plan.name)
        val s = plan.sessionOf(1, 1)!!
        assertEquals("one", s.title)
        // The label replaces the kind's name, and 600 s is shown in minutes.
        assertEquals("조깅 10분", s.phases.single().shortDesc())
        assertNull(IntervalPlanParser.parse("""{"name":"no id","steps":[{"durationSec":60}]}"""))
        // Unlike the zero-length cooldown, a step with no duration and no distance rejects the
        // whole plan.
        assertNull(IntervalPlanParser.parse("""{"id":"x","steps":[{"kind":"run"}]}"""))
        assertNull(IntervalPlanParser.parse("not json"))
    }
}
