package com.lanvino.common.util.statecharts;

import java.util.ArrayList;
import java.util.List;

/*
 * A transition from a source state to a target state, fired by an event (or, without an event, by
 * completion: a start or history state leaving, or a container reaching its final state), allowed
 * by an optional guard, running an optional action between the exits and entries.
 */

public class Transition {

	/** Decides whether a transition may fire for this event and parameter. */
	public interface Guard {
		boolean allows(StateChartContext cont, Event e, Parameter param);
	}

	/** The trigger, or null for a completion transition. */
	final Event event;
	private final SimpleState source;
	private final SimpleState target;
	private final Guard guard;
	private final IAction action;

	public Transition(SimpleState source, SimpleState target, Event event, Guard guard, IAction action)
			throws StatechartException {
		if (source == null || target == null)
			throw new StatechartException("a transition needs a source and a target");
		if (root(source) != root(target))
			throw new StatechartException("states " + source + " and " + target + " are in different charts");
		if (commonAncestor(source, target) instanceof ConcurrentState)
			throw new StatechartException("a transition cannot join two regions of a concurrent state: " + source + ", " + target);
		this.source = source;
		this.target = target;
		this.event = event;
		this.guard = guard;
		this.action = action;
		source.addTransition(this);
	}

	public Transition(SimpleState source, SimpleState target, Event event) throws StatechartException {
		this(source, target, event, null, null);
	}

	boolean hasEvent() {
		return event != null;
	}

	/**
	 * Fires if the event matches and the guard allows. A transition without a trigger matches any
	 * event, null included; the containers try theirs only once their substates are final, a
	 * simple state at the first dispatch it sees. Firing: the states from the active leaf up to (not including) the innermost state that
	 * contains both source and target are left, innermost first, the action runs, then the states
	 * down to the target are entered, outermost first. A hierarchical state entered as the target enters
	 * its start state; a pseudo state entered as the target leaves at once.
	 */
	boolean execute(Event e, StateChartContext cont, Parameter param) {
		if (event != null && !event.equals(e))
			return false;
		if (!cont.isActive(source))
			return false;
		if (guard != null && !guard.allows(cont, e, param))
			return false;

		StateContainer lca = commonAncestor(source, target);
		childOnPath(lca, source).deactivate(cont, param);

		if (action != null)
			action.execute(cont, param);

		List<SimpleState> path = new ArrayList<SimpleState>();
		for (SimpleState s = target; s != lca; s = s.parent)
			path.add(0, s);
		for (int i = 0; i < path.size(); i++) {
			SimpleState s = path.get(i);
			if (s instanceof ConcurrentState && i + 1 < path.size()) {
				// The region on the path is entered below at the chosen substate; marking it held
				// keeps the concurrent state from entering it at its start state.
				cont.getData(s).stateset.add(path.get(i + 1));
			}
			s.activate(cont, param);
		}
		// A concurrent target has entered its regions in activate already.
		if (target instanceof HierarchicalState || target instanceof PseudoState)
			target.dispatch(cont, null, param);
		return true;
	}

	private static SimpleState root(SimpleState s) {
		while (s.parent != null)
			s = s.parent;
		return s;
	}

	/** The innermost container holding both states; for a self transition, the state's parent. */
	private static StateContainer commonAncestor(SimpleState a, SimpleState b) {
		for (StateContainer pa = a.parent; pa != null; pa = pa.parent) {
			for (StateContainer pb = b.parent; pb != null; pb = pb.parent) {
				if (pa == pb)
					return pa;
			}
		}
		return null;
	}

	/** The state on the way from the container down to s that is a direct substate of it. */
	private static SimpleState childOnPath(StateContainer container, SimpleState s) {
		while (s.parent != container)
			s = s.parent;
		return s;
	}

	@Override
	public String toString() {
		return source + " -" + (event != null ? event : "") + "-> " + target;
	}
}
