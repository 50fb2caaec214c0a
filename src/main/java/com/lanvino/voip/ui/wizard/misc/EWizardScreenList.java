package com.lanvino.voip.ui.wizard.misc;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * Where a wizard page sends the wizard: on to the next page, or to the end of the wizard (and of
 * the app's start) when the user declines something it cannot run without (e.g. the EULA). They
 * are targets for the wizard host's navigation, not screens: there is nothing to create.
 */
public enum EWizardScreenList implements IScreenEnum {

	PAGE_NEXT,
	PAGE_KILL;

	/**
	 * @throws IllegalStateException always: a navigation target is not a screen.
	 */
	@Override
	public Class<? extends AbstractScreen> getScreenClass() {
		throw new IllegalStateException(name() + " is a wizard navigation target, not a screen");
	}

	@Override
	public IScreenEnum getParent() {
		return null;
	}
}
