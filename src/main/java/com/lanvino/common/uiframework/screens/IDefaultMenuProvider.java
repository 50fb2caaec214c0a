package com.lanvino.common.uiframework.screens;

import android.view.Menu;
import android.view.MenuItem;

/**
 * A coordinator that gives every screen of its activity a default menu. The ScreenManager inflates
 * it before the screen's own menu and asks it about items the screen did not handle.
 */
public interface IDefaultMenuProvider {

	int getMenuId();

	/**
	 * May only hide or remove items, never add them.
	 */
	void updateMenuItems(Menu menu, String inflationType);

	boolean onMenuItemClick(MenuItem item);
}
