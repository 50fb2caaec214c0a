/*
 * Screen-set contract; any enum already supplies ordinal(), so implementers add only getName.
 */
package com.lanvino.common.uiframework.screens;

public interface IScreenSetEnum {

	int ordinal();

	String getName();
}
