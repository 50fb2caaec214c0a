/*
 * Maps each screen of the main activity to the class that screen opens and to the constant that
 * "up" leads to. The constants form a tree whose roots have a null parent. Parents are passed to
 * the constructors, so a parent must be declared above its children, because Java rejects forward
 * references to enum constants in their own initializers. setParent replaces the parent on the
 * shared constant, so a change lasts for all later navigation. EBrandedScreenList reads the parent
 * of the entry it replaces at each call, so the change moves the branded variant as well. Several
 * constants share one screen class, so only the constant tells them apart.
 */
package com.lanvino.voip.ui.main.misc;

import com.lanvino.voip.ui.call.vccs.PinEntryScreen;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.impl.HdaScreen;
import com.lanvino.voip.ui.main.applicationrater.ApplicationRaterScreen;
import com.lanvino.voip.ui.main.calllog.CallLogDetailsScreen;
import com.lanvino.voip.ui.main.calllog.CallLogListScreen;
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyScreen;
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.ContactEditScreen;
import com.lanvino.voip.ui.main.contacts.FavoriteTabScreen;
import com.lanvino.voip.ui.main.contacts.PhoneNumberActionsScreen;
import com.lanvino.voip.ui.main.contacts.XmppBuddyAddScreen;
import com.lanvino.voip.ui.main.contacts.XmppBuddyDisplayScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandBuddyRequestActionScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallModeScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.BroadworksTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.BuddyTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactRootScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.FriendTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.GBDirectoryTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.PttTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.TeamsTabScreen;
import com.lanvino.voip.ui.main.coordinator.MainPhoneCoordinatorScreen;
import com.lanvino.voip.ui.main.coordinator.MainTabletCoordinatorScreen;
import com.lanvino.voip.ui.main.coordinator.PushToTalkCoordinatorScreen;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen;
import com.lanvino.voip.ui.main.dialer.starcodes.StarCodesScreen;
import com.lanvino.voip.ui.main.im.CannedImScreen;
import com.lanvino.voip.ui.main.im.ConvScreen;
import com.lanvino.voip.ui.main.im.ConversationListScreen;
import com.lanvino.voip.ui.main.im.PresenceChangeScreen;
import com.lanvino.voip.ui.main.im.filetransfer.FilePickerScreen;
import com.lanvino.voip.ui.main.im.filetransfer.GalleryScreen;
import com.lanvino.voip.ui.main.im.chatroom.join.JoinRoomScreen;
import com.lanvino.voip.ui.main.im.chatroom.add.ChatRoomConfScreen;
import com.lanvino.voip.ui.main.im.chatroom.details.ChatRoomDetailsScreen;
import com.lanvino.voip.ui.main.pttonly.PttOnlyChannelsScreen;
import com.lanvino.voip.ui.main.settings.SettingsScreen;
import com.lanvino.voip.ui.main.settings.about.AboutScreen;
import com.lanvino.voip.ui.main.settings.accountdetails.AccountDetailsScreen;
import com.lanvino.voip.ui.main.settings.accountlist.AccountListScreen;
import com.lanvino.voip.ui.main.settings.accountlist.AccountTemplateListScreen;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;
import com.lanvino.voip.ui.main.settings.bw.BwSettingsScreen;
import com.lanvino.voip.ui.main.settings.colorpicker.ColorPickerScreen;
import com.lanvino.voip.ui.main.settings.developer.DeveloperScreen;
import com.lanvino.voip.ui.main.settings.developer.settings.DeveloperSettingsScreen;
import com.lanvino.voip.ui.main.settings.preferences.AdvancedSettingsScreen;
import com.lanvino.voip.ui.main.settings.preferences.CollabSettingsScreen;
import com.lanvino.voip.ui.main.settings.preferences.PreferencesScreen;
import com.lanvino.voip.ui.main.settings.preferences.SecuritySettingsScreen;
import com.lanvino.voip.ui.main.settings.premium.PremiumFeaturesScreen;
import com.lanvino.voip.ui.main.settings.singlecolorpicker.SingleColorPickerScreen;
import com.lanvino.voip.ui.ptt.PttAudioDeviceChoiceScreen;
import com.lanvino.voip.ui.ptt.PttMuteChoicesScreen;
import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen;
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen;
import com.lanvino.voip.ui.shared.pickers.ContactPickerScreen;
import com.lanvino.voip.ui.shared.pickers.ContactPresenceSelectScreen;
import com.lanvino.voip.ui.shared.pickers.FavoritePickerScreen;
import com.lanvino.voip.ui.shared.pickers.FriendPickerScreen;
import com.lanvino.voip.ui.shared.pickers.SmsPickerScreen;
import com.lanvino.voip.ui.shared.web.WebViewScreen;

/**
 * The screens of the main activity: for each, the class the ScreenManager creates and the screen
 * "up" leads to. Top-level screens (the coordinators and the main tabs: dialer, call log,
 * contacts, conversations, settings) have no parent.
 *
 * Entries whose screen is not in the app yet carry no class (see {@link #getScreenClass()}).
 */
public enum EScreenList implements IScreenEnum {

	// Coordinators
	PHONE_PORTRAIT_COORDINATOR(MainPhoneCoordinatorScreen.class, null),
	TABLET_COORDINATOR(MainTabletCoordinatorScreen.class, null),
	/**
	 * Push-to-talk has its own root coordinator, apart from the phone and tablet ones.
	 */
	PUSH_TO_TALK_COORDINATOR(PushToTalkCoordinatorScreen.class, null),

	// Dialer
	DIALER(DialerScreen.class, null),
	/**
	 * Each screen opened from the dialer has DIALER as its parent, so "up" from any of them leads
	 * back to DIALER.
	 */
	QUICK_START(QuickStartScreen.class, DIALER),
	STAR_CODES(StarCodesScreen.class, DIALER),
	ACCOUNT_SELECT(AccountSelectScreen.class, DIALER),
	GENBAND_CALL_MODE_SCREEN(GenbandCallModeScreen.class, DIALER),

	// Call log
	CALL_LOG_LIST(CallLogListScreen.class, null),
	CALL_LOG_DETAILS(CallLogDetailsScreen.class, CALL_LOG_LIST),

	// Contacts, with the tabs of the contact root screen
	CONTACT_ROOT_SCREEN(ContactRootScreen.class, null),
	/**
	 * Every tab hangs directly off CONTACT_ROOT_SCREEN, as do the display, buddy and action
	 * screens. "Up" from any of them goes to the root, not to the tab it was opened from.
	 */
	CONTACT_TAB_SCREEN(ContactTabScreen.class, CONTACT_ROOT_SCREEN),
	FAVORITE_TAB_SCREEN(FavoriteTabScreen.class, CONTACT_ROOT_SCREEN),
	BUDDY_TAB_SCREEN(BuddyTabScreen.class, CONTACT_ROOT_SCREEN),
	FRIEND_TAB_SCREEN(FriendTabScreen.class, CONTACT_ROOT_SCREEN),
	GENBAND_DIRECTORY_TAB_SCREEN(GBDirectoryTabScreen.class, CONTACT_ROOT_SCREEN),
	BROADWORKS_TAB_SCREEN(BroadworksTabScreen.class, CONTACT_ROOT_SCREEN),
	LDAP_TAB_SCREEN(LdapTabScreen.class, CONTACT_ROOT_SCREEN),
	PTT_TAB_SCREEN(PttTabScreen.class, CONTACT_ROOT_SCREEN),
	TEAMS_TAB_SCREEN(TeamsTabScreen.class, CONTACT_ROOT_SCREEN),
	CONTACT_DISPLAY(ContactDisplayScreen.class, CONTACT_ROOT_SCREEN),
	/**
	 * CONTACT_EDIT is one level deeper: "up" goes to CONTACT_DISPLAY and then to the root. The
	 * branded edit screens take this same parent through getParent.
	 */
	CONTACT_EDIT(ContactEditScreen.class, CONTACT_DISPLAY),
	XMPP_BUDDY_DISPLAY(XmppBuddyDisplayScreen.class, CONTACT_ROOT_SCREEN),
	XMPP_BUDDY_ADD(XmppBuddyAddScreen.class, CONTACT_ROOT_SCREEN),
	CHOOSE_NUMBER_OF_BUDDY(ChooseNumberOfBuddyScreen.class, CONTACT_ROOT_SCREEN),
	PHONE_ACTION_SELECT(PhoneNumberActionsScreen.class, CONTACT_ROOT_SCREEN),
	BUDDY_REQUEST_ACTIONS(GenbandBuddyRequestActionScreen.class, CONTACT_ROOT_SCREEN),

	// Pickers, shown for a result
	CONTACT_PICKER(ContactPickerScreen.class, null),
	BUDDY_PICKER(BuddyPickerScreen.class, null),
	FRIEND_PICKER(FriendPickerScreen.class, null),
	SMS_PICKER(SmsPickerScreen.class, null),
	FAVORITES_PICKER(FavoritePickerScreen.class, null),
	CONTACT_PRESENCE_SELECT(ContactPresenceSelectScreen.class, null),

	// The rating dialog the main screen shows when a review is to be asked for
	APPLICATION_RATER(ApplicationRaterScreen.class, null),

	// Instant messages and chat rooms
	CONVERSATION_LIST(ConversationListScreen.class, null),
	/**
	 * CONVERSATION sits under the list. The canned messages, file picker, gallery, room details
	 * and member picker sit under CONVERSATION, so "up" from them returns to the open
	 * conversation.
	 */
	CONVERSATION(ConvScreen.class, CONVERSATION_LIST),
	CANNED_IM(CannedImScreen.class, CONVERSATION),
	FILE_PICKER(FilePickerScreen.class, CONVERSATION),
	GALLERY(GalleryScreen.class, CONVERSATION),
	PRESENCE_CHANGE(PresenceChangeScreen.class, CONVERSATION_LIST),
	/**
	 * Joining and configuring rooms hang off the conversation list; JoinRoomScreen returns its
	 * picks as a result rather than navigating further.
	 */
	JOIN_CHAT_ROOM_SCREEN(JoinRoomScreen.class, CONVERSATION_LIST),
	CHAT_ROOM_CONF_SCREEN(ChatRoomConfScreen.class, CONVERSATION_LIST),
	CHAT_ROOM_DETAILS_SCREEN(ChatRoomDetailsScreen.class, CONVERSATION),
	CHAT_ROOM_MEMBERS_SCREEN_PARENT_CONV_SCREEN(ChatRoomMembersPickerScreen.class, CONVERSATION),

	// Settings
	SETTINGS(SettingsScreen.class, null),
	ACCOUNT_LIST(AccountListScreen.class, SETTINGS),
	/**
	 * Templates and account details are both two levels below SETTINGS, under ACCOUNT_LIST.
	 */
	ACCOUNT_TEMPLATES_LIST(AccountTemplateListScreen.class, ACCOUNT_LIST),
	ACCOUNT_DETAILS(AccountDetailsScreen.class, ACCOUNT_LIST),
	PREFERENCES(PreferencesScreen.class, SETTINGS),
	ADVANCED(AdvancedSettingsScreen.class, SETTINGS),
	COLLAB_SETTINGS(CollabSettingsScreen.class, SETTINGS),
	SECURITY(SecuritySettingsScreen.class, SETTINGS),
	BROADWORKS(BwSettingsScreen.class, SETTINGS),
	PREMIUM_FEATURES(PremiumFeaturesScreen.class, SETTINGS),
	ABOUT_SCREEN(AboutScreen.class, SETTINGS),
	DEVELOPER_SCREEN(DeveloperScreen.class, SETTINGS),
	DEVELOPER_SETTINGS(DeveloperSettingsScreen.class, DEVELOPER_SCREEN),
	/**
	 * Same class and same parent as DEVELOPER_SETTINGS; the two differ only as constants.
	 */
	DEV_SETTINGS_VIEWER(DeveloperSettingsScreen.class, DEVELOPER_SCREEN),
	COLOR_PICKER(ColorPickerScreen.class, PREFERENCES),
	SINGLE_COLOR_PICKER(SingleColorPickerScreen.class, PREFERENCES),
	HELP_DESK(HdaScreen.class, SETTINGS),
	/**
	 * Three entries share WebViewScreen with SETTINGS as parent; setParent can move any one of
	 * them under another screen without affecting the other two.
	 */
	WEBVIEW(WebViewScreen.class, SETTINGS),
	SSM_WEBVIEW(WebViewScreen.class, SETTINGS),
	EMERGENCY_WEBVIEW(WebViewScreen.class, SETTINGS),
	/**
	 * PIN entry is a root, reached from no fixed parent.
	 */
	PIN_ENTRY(PinEntryScreen.class, null),

	// Push-to-talk only mode
	PTT_ONLY_CHANNELS(PttOnlyChannelsScreen.class, null),
	/**
	 * The PTT-only entries reuse settings classes under PTT_ONLY_CHANNELS, so "up" from them stays
	 * in the PTT-only tree and never reaches SETTINGS.
	 */
	PTT_ONLY_PREFERENCE(PreferencesScreen.class, PTT_ONLY_CHANNELS),
	PTT_ONLY_ADVANCED_SETTINGS_SCREEN(AdvancedSettingsScreen.class, PTT_ONLY_CHANNELS),
	// The PTT-only mode shows the same about screen as the settings.
	PTT_ONLY_ABOUT_SCREEN(AboutScreen.class, PTT_ONLY_CHANNELS),
	PTT_ONLY_HELP_DESK(HdaScreen.class, PTT_ONLY_CHANNELS),
	/**
	 * The mute and audio device choices are roots, like the pickers.
	 */
	PTT_MUTE_OPTIONS(PttMuteChoicesScreen.class, null),
	PTT_AUDIO_DEVICE_CHOICE(PttAudioDeviceChoiceScreen.class, null);

	/**
	 * Each constant above passes a class, so the exception in getScreenClass is reached only by an
	 * entry declared with null.
	 */
	private final Class<? extends AbstractScreen> mScreenClass;
	/**
	 * Not final, because setParent rewrites it. Each enum constant is a single instance, so the
	 * value is shared by the whole process.
	 */
	private IScreenEnum mParent;

	EScreenList(Class<? extends AbstractScreen> screenClass, IScreenEnum parent) {
		mScreenClass = screenClass;
		mParent = parent;
	}

	/**
	 * @throws IllegalStateException for an entry whose screen the app does not have yet, so that
	 *                               navigating to it fails with its name instead of later.
	 */
	@Override
	public Class<? extends AbstractScreen> getScreenClass() {
		// The message names the constant: for example, an entry QUICK_START declared with null
		// would fail with "No screen class for QUICK_START".
		if (mScreenClass == null) {
			throw new IllegalStateException("No screen class for " + name());
		}
		return mScreenClass;
	}

	@Override
	public IScreenEnum getParent() {
		// Null marks a root; otherwise this returns the constructor's parent or the last value
		// given to setParent.
		return mParent;
	}

	/**
	 * Changes where "up" leads from this screen (e.g. a web view opened from different places).
	 * The constants are shared, so the change holds until the next call.
	 */
	public void setParent(IScreenEnum parent) {
		// Accepts any IScreenEnum, such as an EBrandedScreenList constant. Null makes this entry a
		// root until the next call.
		mParent = parent;
	}
}
