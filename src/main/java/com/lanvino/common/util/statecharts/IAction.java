package com.lanvino.common.util.statecharts;

/**
 * Work run by the statechart: a state's entry, exit or do action, or a transition's action.
 */
public interface IAction {
	void execute(StateChartContext cont, Parameter param);
}
