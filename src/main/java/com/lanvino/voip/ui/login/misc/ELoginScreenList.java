package com.lanvino.voip.ui.login.misc;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.login.coordinator.LoginCoordinatorScreen;
import com.lanvino.voip.ui.login.form.LoginScreen;
import com.lanvino.voip.ui.login.multiprofile.ProfileListScreen;
import com.lanvino.voip.ui.login.onboarding.OnboardingWebViewScreen;
import com.lanvino.voip.ui.main.settings.about.AboutScreen;

/**
 * The screens of the login activity: its coordinator, the login form, the onboarding web page,
 * the about screen (the one of the settings, shown as a sheet) and the stored login profiles.
 *
 * Entries whose screen is not in the app yet carry no class (see {@link #getScreenClass()}).
 */
public enum ELoginScreenList implements IScreenEnum {

	LOGIN_COORDINATOR(LoginCoordinatorScreen.class),
	LOGIN_SCREEN(LoginScreen.class),
	ONBOARDING_SCREEN(OnboardingWebViewScreen.class),
	LOGIN_ABOUT_SCREEN(AboutScreen.class),
	PROFILE_LIST_SCREEN(ProfileListScreen.class);

	private final Class<? extends AbstractScreen> mScreenClass;

	ELoginScreenList(Class<? extends AbstractScreen> screenClass) {
		mScreenClass = screenClass;
	}

	/**
	 * @throws IllegalStateException for an entry whose screen the app does not have yet.
	 */
	@Override
	public Class<? extends AbstractScreen> getScreenClass() {
		if (mScreenClass == null) {
			throw new IllegalStateException("No screen class for " + name());
		}
		return mScreenClass;
	}

	/**
	 * The login screens are a flat back stack: none has a parent.
	 */
	@Override
	public IScreenEnum getParent() {
		return null;
	}
}
