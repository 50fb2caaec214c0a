package com.lanvino.common.util.statecharts;

import android.content.Context;

import java.util.Vector;

/*
 * A state without substates; the base of every state of a chart.
 */

public class SimpleState {
	protected final Context context;
	protected final String name;
	/** The containing state, null for the root of a chart. */
	protected final StateContainer parent;
	protected final IAction entryAction;
	protected final IAction exitAction;
	protected final IAction doAction;
	/** Outgoing transitions in the order they were created, which is the order they are tried. */
	protected final Vector<Transition> transitions = new Vector<Transition>();

	public SimpleState(Context ctx, String name, StateContainer parent, IAction onentry, IAction onexit, IAction doact)
			throws StatechartException {
		if (name == null || name.length() == 0)
			throw new StatechartException("a state needs a name");
		// A concurrent state holds only regions, and HierarchicalState registers itself as one.
		if (parent instanceof ConcurrentState && !(this instanceof HierarchicalState))
			throw new StatechartException("state " + name + ": the substates of concurrent state "
					+ parent.name + " must be hierarchical states (regions)");
		this.context = ctx;
		this.name = name;
		this.parent = parent;
		this.entryAction = onentry;
		this.exitAction = onexit;
		this.doAction = doact;
	}

	public String getName() {
		return name;
	}

	public Context getContext() {
		return context;
	}

	void addTransition(Transition transition) {
		transitions.add(transition);
	}

	/**
	 * Enters the state: marks it active, makes it its parent's current state, then runs the entry
	 * action and the do action. Returns false, running nothing, if it was active already.
	 */
	boolean activate(StateChartContext cont, Parameter param) {
		StateData data = cont.getData(this);
		if (data.active)
			return false;
		data.active = true;
		cont.activate(this);
		if (entryAction != null)
			entryAction.execute(cont, param);
		if (doAction != null)
			doAction.execute(cont, param);
		return true;
	}

	/**
	 * Leaves the state: runs the exit action and releases it from its parent. Nothing happens if it
	 * is not active.
	 */
	void deactivate(StateChartContext cont, Parameter param) {
		StateData data = cont.getData(this);
		if (!data.active)
			return;
		if (exitAction != null)
			exitAction.execute(cont, param);
		data.active = false;
		cont.release(this);
	}

	/**
	 * Tries the outgoing transitions in order; the first that fires handles the event.
	 */
	boolean dispatch(StateChartContext cont, Event e, Parameter param) {
		if (!cont.isActive(this))
			return false;
		for (int i = 0; i < transitions.size(); i++) {
			if (transitions.get(i).execute(e, cont, param))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
