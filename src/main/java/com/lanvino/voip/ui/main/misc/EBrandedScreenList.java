package com.lanvino.voip.ui.main.misc;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.main.calllog.broadworks.BroadWorksCallLogListScreen;
import com.lanvino.voip.ui.main.calllog.genband.GenbandCallLogListScreen;
import com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactEditScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandContactEditScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandDialerScreen;
import com.lanvino.voip.ui.main.dialer.LuckyMobileDialerScreen;
import com.lanvino.voip.ui.main.im.GenbandConvScreen;

/**
 * The branded variants of main activity screens that {@link ScreenBrandingImpl} shows in place of
 * an {@link EScreenList} entry. Each keeps the place of the entry it replaces in the screen
 * hierarchy (its parent).
 */
public enum EBrandedScreenList implements IScreenEnum {

	GENBAND_DIALER(GenbandDialerScreen.class, EScreenList.DIALER),
	LUCKY_MOBILE_DIALER(LuckyMobileDialerScreen.class, EScreenList.DIALER),
	GENBAND_CONVERSATION(GenbandConvScreen.class, EScreenList.CONVERSATION),
	GENBAND_CALL_LOG_LIST(GenbandCallLogListScreen.class, EScreenList.CALL_LOG_LIST),
	BROADWORKS_CALL_LOG_LIST(BroadWorksCallLogListScreen.class, EScreenList.CALL_LOG_LIST),
	GENBAND_CONTACT_DISPLAY(GenbandContactDisplayScreen.class, EScreenList.CONTACT_DISPLAY),
	GENBAND_CONTACT_EDIT(GenbandContactEditScreen.class, EScreenList.CONTACT_EDIT),
	BROADWORKS_CONTACT_DISPLAY(BroadWorksContactDisplayScreen.class, EScreenList.CONTACT_DISPLAY),
	BROADWORKS_CONTACT_EDIT(BroadWorksContactEditScreen.class, EScreenList.CONTACT_EDIT);

	private final Class<? extends AbstractScreen> mScreenClass;
	private final EScreenList mOriginal;

	EBrandedScreenList(Class<? extends AbstractScreen> screenClass, EScreenList original) {
		mScreenClass = screenClass;
		mOriginal = original;
	}

	@Override
	public Class<? extends AbstractScreen> getScreenClass() {
		return mScreenClass;
	}

	/**
	 * The parent of the replaced entry, read at each call (it can change, see
	 * {@link EScreenList#setParent}).
	 */
	@Override
	public IScreenEnum getParent() {
		return mOriginal.getParent();
	}

	/**
	 * The entry this variant replaces.
	 */
	public EScreenList getOriginal() {
		return mOriginal;
	}
}
