package com.lanvino.common.util.statecharts;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What one running chart knows about one state; a StateChartContext keeps one per state, so the
 * same state objects can serve several running charts.
 */
public class StateData {
	/** True between the state's activation and its deactivation. */
	public boolean active;
	/**
	 * For a hierarchical state: its active substate (null before the start state is entered).
	 * For a history pseudo state: the substate recorded when its container was last left.
	 */
	public SimpleState currentState;
	/** For a concurrent state: the regions that are active. */
	public final Set<SimpleState> stateset = new LinkedHashSet<SimpleState>();
}
