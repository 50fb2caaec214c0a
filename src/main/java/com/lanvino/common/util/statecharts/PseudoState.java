package com.lanvino.common.util.statecharts;

import android.content.Context;

/*
 * A transient state: the start state of a container, or the (shallow) history state of a
 * hierarchical state. The chart never rests in it; once entered it leaves at once.
 */

public class PseudoState extends SimpleState {
	public enum Kind { START, HISTORY }

	private final Kind kind;

	public PseudoState(Context ctx, String name, StateContainer parent, Kind kind) throws StatechartException {
		super(ctx, name, parent, null, null, null);
		if (parent == null)
			throw new StatechartException("pseudo state " + name + " needs a parent");
		this.kind = kind;
		if (kind == Kind.START) {
			if (parent.startState != null)
				throw new StatechartException(parent.name + " already has a start state");
			parent.startState = this;
		} else {
			if (!(parent instanceof HierarchicalState))
				throw new StatechartException("only a hierarchical state keeps history: " + parent.name);
			HierarchicalState h = (HierarchicalState) parent;
			if (h.history != null)
				throw new StatechartException(parent.name + " already has a history state");
			h.history = this;
		}
	}

	public Kind getKind() {
		return kind;
	}

	/** Records the parent's current substate, to be entered again through this state. */
	void storeHistory(StateChartContext cont) {
		cont.getData(this).currentState = cont.getData(parent).currentState;
	}

	/**
	 * Leaves at once whatever the event: a history state with a record re-enters the recorded
	 * substate, otherwise the first outgoing transition whose guard allows is taken.
	 */
	boolean dispatch(StateChartContext cont, Event e, Parameter param) {
		if (!cont.isActive(this))
			return false;
		SimpleState recorded = kind == Kind.HISTORY ? cont.getData(this).currentState : null;
		if (recorded != null) {
			deactivate(cont, param);
			recorded.activate(cont, param);
			if (recorded instanceof StateContainer)
				recorded.dispatch(cont, null, param);
			return true;
		}
		for (int i = 0; i < transitions.size(); i++) {
			if (transitions.get(i).execute(null, cont, param))
				return true;
		}
		return false;
	}
}
