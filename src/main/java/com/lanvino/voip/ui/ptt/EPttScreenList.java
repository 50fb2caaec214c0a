package com.lanvino.voip.ui.ptt;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * The screens of the push-to-talk activity: the PTT call screen (its coordinator) and the
 * choices it opens.
 *
 * Entries whose screen is not in the app yet carry no class (see {@link #getScreenClass()}).
 */
public enum EPttScreenList implements IScreenEnum {

	PTT_CALL_SCREEN(PttCallScreen.class, null),
	PTT_AUDIO_DEVICE_CHOICE(PttAudioDeviceChoiceScreen.class, PTT_CALL_SCREEN),
	PTT_MUTE_CHOICES(null, PTT_CALL_SCREEN);

	private final Class<? extends AbstractScreen> mScreenClass;
	private final IScreenEnum mParent;

	EPttScreenList(Class<? extends AbstractScreen> screenClass, IScreenEnum parent) {
		mScreenClass = screenClass;
		mParent = parent;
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

	@Override
	public IScreenEnum getParent() {
		return mParent;
	}
}
