package com.lanvino.common.util.statecharts;

/**
 * Thrown while a statechart is built, when a state or transition would make the chart inconsistent
 * (a missing name, a region that is not hierarchical, a second start state, states of two charts).
 */
public class StatechartException extends Exception {
	public StatechartException(String message) {
		super(message);
	}
}
