package com.lanvino.common.uiframework.screens;

import java.io.Serializable;

/**
 * Describes one screen: its name, the class the ScreenManager instantiates for it and the screen
 * "up" leads to. Implemented by the screen list enums (an enum gives name() for free). Serializable,
 * so a descriptor can travel in a Bundle (e.g. the screen shown for a result).
 */
public interface IScreenEnum extends Serializable {

	String name();

	/**
	 * The screen class, created by reflection through its no-argument constructor.
	 */
	Class<? extends AbstractScreen> getScreenClass();

	/**
	 * The screen that "up" navigation leads to, or null for a top-level screen.
	 */
	IScreenEnum getParent();
}
