package com.lanvino.voip.ui.wizard.misc;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.wizard.coordinator.WizardCoordinatorScreen;
import com.lanvino.voip.ui.wizard.screens.CallHeadScreen;
import com.lanvino.voip.ui.wizard.screens.DozeModeScreen;
import com.lanvino.voip.ui.wizard.screens.EulaScreen;
import com.lanvino.voip.ui.wizard.screens.LocationServiceScreen;
import com.lanvino.voip.ui.wizard.screens.MicrophonePermissionScreen;
import com.lanvino.voip.ui.wizard.screens.PhoneStateScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionIntroScreen;

/**
 * The wizard's coordinator and pages (WizardManager picks which of them a start shows), and where a page sends
 * the wizard: on to the next page, or to the end of the wizard (and of the app's start) when the
 * user declines something it cannot run without (e.g. the EULA). PAGE_NEXT and PAGE_KILL are
 * targets for the wizard host's navigation, not screens: there is nothing to create.
 */
public enum EWizardScreenList implements IScreenEnum {

	EULA(EulaScreen.class),
	PHONE_STATE(PhoneStateScreen.class),
	MICROPHONE_PERMISSION(MicrophonePermissionScreen.class),
	LOCATION_SERVICE(LocationServiceScreen.class),
	SUBSCRIPTION_INTRO(SubscriptionIntroScreen.class),
	DOZE_MODE(DozeModeScreen.class),
	CALL_HEAD(CallHeadScreen.class),
	WIZARD_COORDINATOR(WizardCoordinatorScreen.class),
	PAGE_NEXT(null),
	PAGE_KILL(null);

	private final Class<? extends AbstractScreen> mScreenClass;

	EWizardScreenList(Class<? extends AbstractScreen> screenClass) {
		mScreenClass = screenClass;
	}

	/**
	 * @throws IllegalStateException for PAGE_NEXT and PAGE_KILL: a navigation target is not a screen.
	 */
	@Override
	public Class<? extends AbstractScreen> getScreenClass() {
		if (mScreenClass == null) {
			throw new IllegalStateException(name() + " is a wizard navigation target, not a screen");
		}
		return mScreenClass;
	}

	@Override
	public IScreenEnum getParent() {
		return null;
	}
}
