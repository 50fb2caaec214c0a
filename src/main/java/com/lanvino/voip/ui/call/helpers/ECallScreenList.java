package com.lanvino.voip.ui.call.helpers;

import com.lanvino.voip.ui.call.vccs.PinEntryScreen;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.call.screens.CallPhoneCoordinatorScreen;
import com.lanvino.voip.ui.call.screens.CallPhoneScreen;
import com.lanvino.voip.ui.call.screens.CallPipCoordinatorScreen;
import com.lanvino.voip.ui.call.screens.CallStatsScreen;
import com.lanvino.voip.ui.call.screens.CallTabletCoordinatorScreen;
import com.lanvino.voip.ui.call.screens.CollabVideoSettingsScreen;
import com.lanvino.voip.ui.call.screens.QuickResponseScreen;
import com.lanvino.voip.ui.call.screens.VideoPhoneScreen;
import com.lanvino.voip.ui.call.screens.VideoTabletScreen;
import com.lanvino.voip.ui.call.vccs.VccsParticipantListScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallPhoneCoordinatorScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallPhoneScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallTabletCoordinatorScreen;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.im.ConvScreen;
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen;

/**
 * The screens of the call activity. The coordinators and the swipeable call and video pages have
 * no parent (back from them closes the activity); the screens opened from a call lead back to the
 * call page. The dialer serves adding a call, transferring it and sending DTMF, in the mode its
 * bundle asks for.
 *
 * Entries whose screen is not in the app yet carry no class (see {@link #getScreenClass()}).
 */
public enum ECallScreenList implements IScreenEnum {

	CALL_COORDINATOR_PHONE(CallPhoneCoordinatorScreen.class, null),
	CALL_COORDINATOR_TABLET(CallTabletCoordinatorScreen.class, null),
	CALL_COORDINATOR_PIP(CallPipCoordinatorScreen.class, null),
	GENBAND_CALL_COORDINATOR_PHONE(GenbandCallPhoneCoordinatorScreen.class, null),
	GENBAND_CALL_COORDINATOR_TABLET(GenbandCallTabletCoordinatorScreen.class, null),

	CALL(CallPhoneScreen.class, null),
	GENBAND_CALL(GenbandCallPhoneScreen.class, null),
	VIDEO(VideoPhoneScreen.class, null),
	VIDEO_TABLET(VideoTabletScreen.class, null),

	ADD_CALL(DialerScreen.class, CALL),
	TRANSFER_CALL(DialerScreen.class, CALL),
	DIALER_DTMF(DialerScreen.class, CALL),
	DTMF(DialerScreen.class, CALL),
	QUICK_RESPONSES(QuickResponseScreen.class, CALL),
	COLLAB_PARTICIPANT_LIST(VccsParticipantListScreen.class, CALL),
	CONVERSATION(ConvScreen.class, CALL),
	BUDDY_PICKER(ChatRoomMembersPickerScreen.class, CALL),
	CALL_STATS(CallStatsScreen.class, CALL),
	COLLAB_VIDEO_SETTINGS(CollabVideoSettingsScreen.class, CALL),
	PIN_ENTRY(PinEntryScreen.class, null);

	private final Class<? extends AbstractScreen> mScreenClass;
	private final IScreenEnum mParent;

	ECallScreenList(Class<? extends AbstractScreen> screenClass, IScreenEnum parent) {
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
