package com.lanvino.voip.ui.main.contacts.tabscreen;

/**
 * A contact tab that can show its list grouped or flat: the contact root screen shows a switcher
 * for it in the menu, with the icon of the other mode.
 */
public interface INeedsGroupSwitcher {

	boolean isGrouped();

	/**
	 * Switches between the grouped and the flat list.
	 */
	void toggle();
}
