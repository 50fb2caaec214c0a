/*
 * Screen set with a single NONE constant, whose name is its getName value.
 */
package com.lanvino.common.uiframework.screens;

public enum DefaultScreenSet implements IScreenSetEnum {

	NONE;

	@Override
	public String getName() {
		return name();
	}

}
