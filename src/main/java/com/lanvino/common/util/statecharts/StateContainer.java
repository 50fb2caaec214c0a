package com.lanvino.common.util.statecharts;

import android.content.Context;

/*
 * Base class for states that contain other states
 * 
 */

public abstract class	StateContainer extends SimpleState {
	/* the start state of this container */
	protected PseudoState startState;
	
	/**
	 * startState stays null until set. HierarchicalState then skips automatic start entry.
	 */
	public StateContainer(Context ctx, String name, StateContainer parent, IAction onentry, IAction onexit, IAction doact)
			throws StatechartException {
		super(ctx, name, parent, onentry, onexit, doact);
		this.startState = null;
	}
	
}
