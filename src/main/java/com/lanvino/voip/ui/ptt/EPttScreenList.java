package com.lanvino.voip.ui.ptt;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * The screens of the push-to-talk activity: the PTT call screen (its coordinator) and the
 * choices it opens.
 */
public enum EPttScreenList implements IScreenEnum {

	PTT_CALL_SCREEN(PttCallScreen.class, null),
	PTT_AUDIO_DEVICE_CHOICE(PttAudioDeviceChoiceScreen.class, PTT_CALL_SCREEN),
	PTT_MUTE_CHOICES(PttMuteChoicesScreen.class, PTT_CALL_SCREEN);

	private final Class<? extends AbstractScreen> mScreenClass;
	private final IScreenEnum mParent;

	EPttScreenList(Class<? extends AbstractScreen> screenClass, IScreenEnum parent) {
		mScreenClass = screenClass;
		mParent = parent;
	}

	@Override
	public Class<? extends AbstractScreen> getScreenClass() {
		return mScreenClass;
	}

	@Override
	public IScreenEnum getParent() {
		return mParent;
	}
}
