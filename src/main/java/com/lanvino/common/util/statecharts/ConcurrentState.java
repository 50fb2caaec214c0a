package com.lanvino.common.util.statecharts;

import android.content.Context;

import java.util.Vector;

/*
 * A container for independent concurrent regions
 * 
 */

public class ConcurrentState extends StateContainer {
	/**
	 * Filled by HierarchicalState's constructor whenever its parent is this state.
	 */
	private Vector<HierarchicalState> regions;	
    
	public ConcurrentState(Context ctx, String name, StateContainer parent, IAction onentry, IAction onexit, IAction doact)
			throws StatechartException {
		super(ctx, name, parent, onentry, onexit, doact);
		regions = new Vector<HierarchicalState>();
	}

	void addRegion(HierarchicalState state) {
		regions.add(state);
	}

    /**
     * Every region not yet in the state set is activated and dispatched once with a null event to
     * enter its start state. Returns true if this state itself activated, whatever the regions do.
     */
    boolean activate(StateChartContext cont, Parameter param) {
		if (super.activate(cont, param)) {
			StateData data = cont.getData(this);
			// concurrent regions must be active at the same time
			for (int i = 0; i < regions.size(); i++) {
				if (!data.stateset.contains(regions.get(i))) {
					HierarchicalState state = regions.get(i);
					if (state.activate(cont, param)) {
						state.dispatch(cont, null, param);
					}
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The set is cleared and the regions exit before this state's own exit runs.
	 */
	void deactivate(StateChartContext cont, Parameter param) {
		// clear all set references of the regions
		cont.getData(this).stateset.clear();
		for (int i = 0; i < regions.size(); i++) {
			regions.get(i).deactivate(cont, param);
		}
		super.deactivate(cont, param);
	}
	
	boolean dispatch(StateChartContext cont, Event e, Parameter param) {
		StateData data = cont.getData(this);		
		// first deliver the event to the states
		boolean stateTransition = false;
		// Every region sees the event even after one handles it. The loop stops if a region's
		// transition deactivated this state.
		for (int i = 0; i < regions.size() && data.active; i++)
			if (regions.get(i).dispatch(cont, e, param)) {
				stateTransition = true;				
			}
		
		if (stateTransition)
			return true;
		
		// if not handled within a state, check transitions on this level
		for (int i = 0; i < transitions.size() && data.active; i++) {
			Transition trans = transitions.get(i);
			// Transitions without an event fire only once all regions are final.
			if ((trans.event != null || finished(cont)) && trans.execute(e, cont, param))
					return true;
		}
		// event not handled
		return false;
	}
	
	/**
	 * With no regions this counts as finished.
	 */
	private boolean finished(StateChartContext cont) {
		// Check whether all regions of the state container have reached their final state
		for (int i = 0; i < regions.size(); i++) {
			if (!(cont.getData(regions.get(i)).currentState instanceof FinalState))
				return false;
		}
		return true;		
	}

}
