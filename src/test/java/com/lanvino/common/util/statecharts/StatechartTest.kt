/*
 * Builds small statecharts and drives them through StateChartContext.start and dispatch. Each
 * state is created with its parent container, and each Transition with its source, and neither is
 * kept, so constructing one is what adds it to the chart. Entry and exit actions append to a
 * shared log. The tests compare that log and isActive to check entry order, events passing to
 * outer states, guards, history and concurrent regions.
 */
package com.lanvino.common.util.statecharts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StatechartTest {
    /**
     * Shared by every state's actions; tests clear it before the part they check.
     */
    private val log = ArrayList<String>()
    private fun enter(n: String) = IAction { _, _ -> log.add("enter $n") }
    private fun exit(n: String) = IAction { _, _ -> log.add("exit $n") }
    private fun hier(n: String, p: StateContainer?) = HierarchicalState(null, n, p, enter(n), exit(n), null)
    private fun simple(n: String, p: StateContainer) = SimpleState(null, n, p, enter(n), exit(n), null)
    /**
     * A START pseudostate's transition picks the child entered when its parent is entered.
     */
    private fun start(p: StateContainer) = PseudoState(null, "start", p, PseudoState.Kind.START)

    private val power = Event("power")
    private val call = Event("call")

    /** Phone: Off <-power-> On{Idle -call-> Busy}. */
    private val root = hier("root", null)
    private val off = simple("Off", root)
    private val on = hier("On", root)
    private val idle = simple("Idle", on)
    private val busy = simple("Busy", on)

    /**
     * A null event marks a transition taken without one: from a start pseudostate here, or on
     * completion, as in both to Done below.
     */
    init {
        Transition(start(root), off, null)
        Transition(start(on), idle, null)
        // Off and On switch on the same event in both directions.
        Transition(off, on, power)
        Transition(on, off, power)
        Transition(idle, busy, call)
    }

    @Test
    fun eventsBubbleFromTheInnermostStateAndExitsRunInnerFirst() {
        val cont = StateChartContext(root)
        cont.start(null)
        // start enters root and follows root's start transition to Off.
        assertEquals(listOf("enter root", "enter Off"), log)
        log.clear()

        // A new Event named power is sent, not the field, so a transition matches an event by
        // equality and not by identity.
        assertTrue(cont.dispatch(Event("power"), null))
        assertTrue(cont.dispatch(call, null))
        // Entering On also enters Idle through On's start transition.
        assertEquals(listOf("exit Off", "enter On", "enter Idle", "exit Idle", "enter Busy"), log)
        log.clear()

        // Busy has no power transition, so On's handles it.
        assertTrue(cont.dispatch(power, null))
        assertEquals(listOf("exit Busy", "exit On", "enter Off"), log)
        // Off has no call transition, so dispatch returns false and nothing changes.
        assertFalse(cont.dispatch(call, null))
        assertTrue(cont.isActive(off))
        assertFalse(cont.isActive(on))
    }

    @Test
    fun guardDecidesAndActionRunsBetweenExitAndEntry() {
        val ring = Event("ring")
        val ringing = simple("Ringing", on)
        // The guard passes only when the Parameter's value is "allowed", and the action logs that
        // value.
        Transition(idle, ringing, ring, { _, _, p -> p?.value == "allowed" }, IAction { _, p -> log.add("action ${p.value}") })
        val cont = StateChartContext(root)
        cont.start(null)
        cont.dispatch(power, null)
        log.clear()

        // A failing guard makes dispatch return false and leaves Idle active.
        assertFalse(cont.dispatch(ring, Parameter("blocked")))
        assertTrue(cont.isActive(idle))
        assertTrue(cont.dispatch(ring, Parameter("allowed")))
        // The transition's action runs after the source exits and before the target enters.
        assertEquals(listOf("exit Idle", "action allowed", "enter Ringing"), log)
    }

    @Test
    fun historyReentersTheSubstateLastLeft() {
        // A HISTORY pseudostate in On; its own transition to Idle is used while On has no last
        // substate recorded.
        val history = PseudoState(null, "H", on, PseudoState.Kind.HISTORY)
        Transition(history, idle, null)
        val resume = Event("resume")
        Transition(off, history, resume)
        val cont = StateChartContext(root)
        cont.start(null)

        cont.dispatch(resume, null) // nothing recorded yet: the history's own transition
        assertTrue(cont.isActive(idle))
        cont.dispatch(call, null)
        // Leaving On by power from Busy records Busy as On's last substate.
        cont.dispatch(power, null)
        cont.dispatch(resume, null)
        assertTrue(cont.isActive(busy))
        assertFalse(cont.isActive(idle))
    }

    @Test
    fun concurrentRegionsRunSideBySideAndCompleteTogether() {
        val top = hier("top", null)
        // A and B are both's regions, and each is in its own substate at the same time.
        val both = ConcurrentState(null, "both", top, enter("both"), exit("both"), null)
        val done = simple("Done", top)
        val a = hier("A", both)
        val b = hier("B", both)
        val a1 = simple("A1", a)
        val b1 = simple("B1", b)
        Transition(start(top), both, null)
        Transition(start(a), a1, null)
        Transition(start(b), b1, null)
        // Each region finishes when its substate reaches its FinalState.
        Transition(a1, FinalState(null, "A end", a), Event("x"))
        Transition(b1, FinalState(null, "B end", b), Event("y"))
        // A completion transition with no event, taken once every region of both has finished.
        Transition(both, done, null)
        val cont = StateChartContext(top)
        cont.start(null)
        assertTrue(cont.isActive(a1) && cont.isActive(b1))

        // Only region A finishes, so both stays active with B1.
        cont.dispatch(Event("x"), null)
        assertFalse(cont.isActive(a1))
        assertTrue(cont.isActive(b1))
        assertTrue(cont.isActive(both))

        log.clear()
        assertTrue(cont.dispatch(Event("y"), null))
        assertTrue(cont.isActive(done))
        // B1 exits first, then the regions A and B, then both, and only then does Done enter. A1
        // left during the earlier x event, so it is not in this log.
        assertEquals(listOf("exit B1", "exit A", "exit B", "exit both", "enter Done"), log)
    }

    @Test(expected = StatechartException::class)
    fun aConcurrentStateHoldsOnlyRegions() {
        // A SimpleState placed directly in a ConcurrentState makes the constructor throw
        // StatechartException.
        SimpleState(null, "loose", ConcurrentState(null, "c", root, null, null, null), null, null, null)
    }
}
