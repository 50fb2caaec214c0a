package com.lanvino.common.util.statecharts;

import android.content.Context;

/*
*
* This class allows the creation of hierarchical states
*
*/

public class HierarchicalState extends StateContainer {
		
	/**
	 * Null means this state keeps no history.
	 */
	PseudoState history;
	
	public HierarchicalState(Context ctx, String name, StateContainer parent, IAction onentry, IAction onexit, IAction doact)
			throws StatechartException {
		super(ctx, name, parent, onentry, onexit, doact);
	    this.history = null;
		// Registers itself as a region so the concurrent parent activates it with its siblings.
		if (parent instanceof ConcurrentState) {
			((ConcurrentState)parent).addRegion(this);
		}
	}

	void deactivate(StateChartContext cont, Parameter param) {
		// nothing to do if the state is not active
		if (!cont.isActive(this))
			return;
		StateData data = cont.getData(this);
		if (data == null) {
			super.deactivate(cont, param);
			return;
		}
		// History records only a real substate, never the start, history or final state.
		if (history != null && data.currentState != startState && data.currentState != history
			&& !(data.currentState instanceof FinalState))
		    history.storeHistory(cont);
		// The child exits before this state, keeping inner-before-outer exit order.
		if (data.currentState != null)
			data.currentState.deactivate(cont, param);
		data.currentState = null;
		super.deactivate(cont, param);
	}
	
	boolean dispatch(StateChartContext cont, Event e, Parameter param) {
		if (!cont.isActive(this)) {
			return false;
		}
		StateData data = cont.getData(this);
		// On first dispatch the start state is entered. data.currentState is dereferenced next, so
		// cont.activate must have set it.
		if (data.currentState == null && startState != null) {
			cont.activate(startState);
			data.currentState.activate(cont,param);
		}
		
		// first deliver the event to the child and check for state transition
		boolean stateTransition = false;
		if (data.currentState != null)
			stateTransition = data.currentState.dispatch(cont,e,param);

		// stop unless the child did not handle the event or reached a final state
		if ((stateTransition && !(data.currentState instanceof FinalState)) ||
		    !cont.isActive(this))
			return stateTransition;
		

		// check transitions of this level
		for (int i = 0; i < transitions.size(); i++) {
			Transition trans = transitions.get(i);
			// event may be null meaning that the transition is
			// taken if a final state is reached
			if ((data.currentState instanceof FinalState) || (trans.hasEvent())) {
				if ((data.currentState instanceof FinalState) && !trans.hasEvent()) {
					if (trans.execute(null,cont,param)) {
						return true;
					}
				}
				
				if (trans.execute(e,cont,param)) {
					return true;
				}
			}
		}

		return false;
	}
	
    
}
