package com.lanvino.common.uiframework.screens;

import android.os.Bundle;

import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;

import java.util.Set;

public interface ICoordinator {

	/**
	 * Returns a proxy that passes the given bundle to every navigation call made through it.
	 */
	INavigationFlow.NavigationProxy flow(Bundle bundle);

	INavigationFlow.NavigationProxy flow();

	/**
	 * Returns a Set of all currently visible screen. For example screen1 has subscreen2 on a nested pager and two
	 * dialogs stacked Dialog1 and Dialog2. getVisibleScreen() will return a Set which contains: screen1, subscreen2,
	 * dialog1, dialog2.
	 */
	Set<IScreenEnum> getVisibleScreens();

	/**
	 * Propagates AndroidIntent to the top of the stack of visible screens. For maximum flexibility it is tightly
	 * related to the way Intents are implemented on a current platform so we expose it in the Coordinator rather than
	 * to user of the Coordinator
	 */
	AbstractIntentHandler getIntentHandler();
}
