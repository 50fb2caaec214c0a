package com.lanvino.common.util.statecharts;

import java.util.HashMap;
import java.util.Map;

/**
 * One running instance of a statechart: holds the runtime data of every state and is the place
 * events enter the chart. Events are handled one at a time.
 */
public class StateChartContext {
	private final StateContainer root;
	private final Map<SimpleState, StateData> data = new HashMap<SimpleState, StateData>();

	public StateChartContext(StateContainer root) {
		this.root = root;
	}

	/**
	 * Enters the root state and, through its start state, the initial configuration. Does nothing
	 * if the chart is already running.
	 */
	public synchronized void start(Parameter param) {
		if (root.activate(this, param))
			root.dispatch(this, null, param);
	}

	/**
	 * Hands the event to the active states, innermost first. Returns whether a transition fired.
	 */
	public synchronized boolean dispatch(Event e, Parameter param) {
		if (!isActive(root))
			return false;
		return root.dispatch(this, e, param);
	}

	/** Leaves every active state, innermost first, running their exit actions. */
	public synchronized void stop(Parameter param) {
		root.deactivate(this, param);
	}

	/** Runtime data of the state in this chart, created on first use. */
	public synchronized StateData getData(SimpleState state) {
		StateData d = data.get(state);
		if (d == null) {
			d = new StateData();
			data.put(state, d);
		}
		return d;
	}

	public synchronized boolean isActive(SimpleState state) {
		return getData(state).active;
	}

	/**
	 * Makes the state the one its parent holds: the parent's current substate, or, for a
	 * concurrent parent, one of its active regions. Runs no action.
	 */
	public synchronized void activate(SimpleState state) {
		StateContainer parent = state.parent;
		if (parent == null)
			return;
		StateData pd = getData(parent);
		if (parent instanceof ConcurrentState)
			pd.stateset.add(state);
		else
			pd.currentState = state;
	}

	/** Undoes activate(state) in the parent, if the parent still holds this state. */
	synchronized void release(SimpleState state) {
		StateContainer parent = state.parent;
		if (parent == null)
			return;
		StateData pd = getData(parent);
		pd.stateset.remove(state);
		if (pd.currentState == state)
			pd.currentState = null;
	}
}
