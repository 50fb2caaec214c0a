/*
 * Interprets debug dialer codes of the form number*type*subtype# and turns them into developer
 * actions: creating preset SIP or XMPP accounts, flipping boolean feature settings, deleting every
 * account, or opening developer dialogs and screens. react is the single entry point. It lets
 * CrashTestUtils try the input first, then, only in debug mode and only for input ending in '#',
 * parses it with Code and dispatches on the type to one private handler. Code maps the subtype to
 * a domain, account name, password choice or ESetting, so the same subtype number means different
 * things under different types. Most handlers report their outcome in the shared static
 * lastMessage.
 */
package com.lanvino.voip.ui.main.dialer;

import android.os.Build;

import androidx.core.util.Pair;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccounts.CreateAccountResult;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.debugging.NcgAccounts;
import com.lanvino.common.javashims.JavaConsumer;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.dialogs.FeatureSwitcherDialog;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.CrashTestUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.PushServerSelectionDialog;
import com.lanvino.common.util.SsmDialog;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.lanvino.common.controller.settings.EAccountSetting.AccountName;
import static com.lanvino.common.controller.settings.EAccountSetting.DisplayName;
import static com.lanvino.common.controller.settings.EAccountSetting.Domain;
import static com.lanvino.common.controller.settings.EAccountSetting.IsIMPresence;
import static com.lanvino.common.controller.settings.EAccountSetting.IsSMS;
import static com.lanvino.common.controller.settings.EAccountSetting.Password;
import static com.lanvino.common.controller.settings.EAccountSetting.UserName;
import static com.lanvino.common.controller.settings.EAccountSetting.VMNumber;
import static com.lanvino.common.controller.settings.EAccountSetting.VerifyTlsCert;
import static com.lanvino.common.controller.settings.ESetting.GuiVisibilities;
import static com.lanvino.common.controller.settings.ESetting.ProvisioningAutoLogin;
import static com.lanvino.common.controller.settings.ESetting.ProvisioningIgnoreTlsCertVerify;
import static com.lanvino.common.controller.settings.branding.EAccountType.Sip;
import static com.lanvino.common.controller.settings.branding.EAccountType.Xmpp;
import static com.lanvino.common.controller.settings.branding.EGuiVisibility.Enabled;
import static com.lanvino.common.controller.settings.branding.EGuiVisibility.Hidden;
import static com.lanvino.common.controller.settings.gui.EGuiElement.AutoLogin;
import static com.lanvino.common.controller.settings.gui.EGuiElement.ProvSkipButton;
import static com.lanvino.common.controller.settings.gui.EGuiElement.ProvisionLogout;

public final class DevUtils
{

	private static final String TAG = "DevUtils";
	
	private static final int TYPE_ACCOUNT = 1;
	private static final int TYPE_XMPPACC = 2;
	private static final int TYPE_SETTING = 3;
	private static final int TYPE_REMOVAL = 4;
	private static final int TYPE_DIALOGS = 5;
	private static final int TYPE_IMGENER = 6;
	private static final int TYPE_CHAT_ROOM_GENER = 7;
	
	/**
	 * Default of Code.type, left in place when the input lacks exactly two '*' or the type part is
	 * not a number, so hasType rejects such input.
	 */
	private static final int TYPE_NOTHING = 0;
	
	/**
	 * Subtype values only mean something together with a type, which is why numbers repeat: 4 is
	 * PPSS for accounts and dialogs but PROV for settings, and 1 is ACCS for accounts and removal
	 * but FEAT for settings, dialogs and IM history.
	 */
	private static final int SUBTYPE_ACCS = 1;
	private static final int SUBTYPE_SIPX = 2;
	private static final int SUBTYPE_DEMO = 3;
	private static final int SUBTYPE_VCCS = 1;
	private static final int SUBTYPE_VOIN = 2;
	private static final int SUBTYPE_PPSS = 4;
	private static final int SUBTYPE_JABB = 5;
	private static final int SUBTYPE_SILV = 4;
	private static final int SUBTYPE_CPXZ = 8;
	private static final int SUBTYPE_XMHI = 1;
	private static final int SUBTYPE_FEAT = 1;
	private static final int SUBTYPE_COLL = 13;
	private static final int SUBTYPE_SETT = 3;
	private static final int SUBTYPE_SSMS = 2;
	private static final int SUBTYPE_SDSL = 6;
	private static final int SUBTYPE_CCSD = 7;
	private static final int SUBTYPE_FSMR = 9;
	private static final int SUBTYPE_PROV = 4;
	private static final int SUBTYPE_SETV = 5; //dialog
	private static final int SUBTYPE_MONI = 3; //call monitor feature seetting
	private static final int SUBTYPE_NCG = 11;
	private static final int SUBTYPE_TLSI = 12; //ignore tls certificate error policy
	private static final int SUBTYPE_PUSH = 7; //push feature setting
	private static final int SUBTYPE_BRIX = 11;
	private static final int SUBTYPE_CAT0 = 10;
	private static final int SUBTYPE_ASTX = 1;
	private static final int SUBTYPE_SYNC = 9;
	private static final int SUBTYPE_ASCA = 6; //SharedCallAppearance (SCA)
	private static final int SUBTYPE_FSSS = 10;
	private static final int SUBTYPE_ABLF = 5; //BusyLampField
	
	/**
	 * Also the value toInt yields for an empty or non-numeric subtype, so hasSubtype then fails
	 * and the handlers that check it return false.
	 */
	private static final int SUBTYPE_NONE = 0;
	
	//for debug purposes we hardcode this here. We use a public static last message to get the last results of the key press
	public static String lastMessage = "";

	/**
	 * Parsed form of one dialer input; the fields keep their defaults (null number, type 0,
	 * subtype 0) unless the input has exactly two '*'.
	 */
	private static class Code
	{
		private int type;
		private int subtype;
		private String number;

		Code(String pCode)
		{
			parseCode(pCode);
		}

		/**
		 * Counts '*' first so that, for the '#'-terminated input react passes in, split yields
		 * exactly the number, type and subtype pieces; e.g. " 1234*1*2# " trims to "1234*1*2#",
		 * splits into "1234", "1", "2#", and gives number "1234", type 1, subtype 2 once '#' is
		 * stripped.
		 */
		private void parseCode(String pCode)
		{
			String code = pCode.trim();
			int starCounter = 0;
			for (int i=0; i<code.length(); i++)
			{
				starCounter += code.charAt(i) == '*' ? 1 : 0;
			}
			if (starCounter == 2)
			{
				String[] arrayCode = code.split("\\*");
				number = arrayCode[0].trim();
				type = toInt(arrayCode[1].trim());
				subtype = toInt(arrayCode[2].trim().replaceAll("#", ""));
			}
		}

		public boolean hasType()
		{
			return type != TYPE_NOTHING;
		}

		public boolean hasSubtype()
		{
			return subtype != SUBTYPE_NONE;
		}

		public int getType()
		{
			return type;
		}

		public int getSubtype()
		{
			return subtype;
		}

		/**
		 * For account types, the NCG subtype maps the typed number through NcgAccounts and any
		 * other subtype uses the typed number itself; other types, or unparsed input, give an
		 * empty string.
		 */
		public String getUsername()
		{
			if (number != null)
			{
				if (type == TYPE_ACCOUNT || type == TYPE_XMPPACC)
				{
					if (subtype == SUBTYPE_NCG)
					{
						return NcgAccounts.getUsername(number);
					}
					else if (type == TYPE_ACCOUNT || type == TYPE_XMPPACC)
					{
						return number;
					}
				}
			}

			return "";
		}

		/**
		 * Fixed host per account subtype; a subtype without a case, or a non-account type, yields
		 * an empty string.
		 */
		public String getDomain()
		{
			if (number != null)
			{
				if (type == TYPE_ACCOUNT || type == TYPE_XMPPACC)
				{
					switch (subtype)
					{
						case SUBTYPE_ACCS:
							return "host-a.example";
						case SUBTYPE_SIPX:
							return "host-b.example";
						case SUBTYPE_DEMO:
							return "host-c.example";
						case SUBTYPE_PPSS:
							return "xmpp-a.example";
						case SUBTYPE_JABB:
							return "host-d.example";
						case SUBTYPE_SDSL:
							return "host-e.example";
						case SUBTYPE_CPXZ:
							return "host-f.example";
						case SUBTYPE_NCG:
							return "203.0.113.50";
						case SUBTYPE_CCSD:
							return "chat-a.example";
						case SUBTYPE_SYNC:
							return "host-d.example";
						case SUBTYPE_FSSS:
							return "host-g.example";
						default:
							break;
					}
				}
			}

			return "";
		}

		/**
		 * Prefix per subtype joined to the username with '#'; e.g. type 1, subtype 2, number
		 * "1234" gives "SipX#1234", while an unlisted subtype still gives "#1234".
		 */
		public String getAccountName()
		{
			String accountName = "";
			if (number != null)
			{
				if (type == TYPE_ACCOUNT || type == TYPE_XMPPACC)
				{
					switch (subtype)
					{
						case SUBTYPE_ACCS: 
							accountName = "AstX";
							break;
						case SUBTYPE_SIPX:
							accountName = "SipX";
							break;
						case SUBTYPE_DEMO:
							accountName = "SipDemo";
							break;
						case SUBTYPE_PPSS:
							accountName = "silverstar";
							break;
						case SUBTYPE_JABB:
							accountName = "Jabber";
							break;
						case SUBTYPE_SDSL: 
							accountName = "SerDiesel";
							break;
						case SUBTYPE_CPXZ: 
							accountName = "CPXZ";
							break;
						case SUBTYPE_NCG:
							accountName = "NCG";
							break;
						case SUBTYPE_CCSD:
							accountName = "CCSDev";
							break;
						case SUBTYPE_SYNC:
							accountName = "FS";
							break;
						case SUBTYPE_FSSS:
							accountName = "FSR";
							break;
						default:
							break;
					}

					return (accountName + "#" + getUsername()).trim();
				}
			}

			return "";
		}

		/**
		 * Only SIP account codes get a display name: device manufacturer and model, with null
		 * parts replaced by empty text, are joined, passed through Utils.Text.capitalizeFully with
		 * space as delimiter, and the typed number is appended. XMPP codes get an empty string.
		 */
		public String getDisplayName()
		{
			if (number != null)
			{
				if (type == TYPE_ACCOUNT)
				{
					String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
					String model = Build.MODEL != null ? Build.MODEL : "";
					return Utils.Text.capitalizeFully((manufacturer + " " + model).trim(), ' ') + " " + number;
				}
			}

			return "";
		}

		/**
		 * Maps a subtype to the boolean ESetting that a type 3 code toggles; subtypes without a
		 * case return null, which switchSetting reports as an invalid setting code.
		 */
		public ESetting getSetting()
		{
			switch (subtype)
			{
				case SUBTYPE_FEAT:
					return ESetting.FeatureCollaboration;
				case SUBTYPE_VOIN:
					return ESetting.FeatureVoiceInput;
				case SUBTYPE_MONI:
					return ESetting.FeatureCallMonitor;
				case SUBTYPE_PROV:
					return ESetting.FeatureProvisioning;
				case SUBTYPE_TLSI:
					return ESetting.ProvisioningIgnoreTlsCertVerify;
				case SUBTYPE_BRIX:
					return ESetting.FeatureX;
				case SUBTYPE_PUSH:
					return ESetting.FeaturePush;
				case SUBTYPE_CAT0:
					return ESetting.FeatureRuntimeBranding;
				case SUBTYPE_ABLF:
					return ESetting.FeatureBusyLampField;
				case SUBTYPE_ASCA:
					return ESetting.FeatureSharedCallAppearance;
				case SUBTYPE_COLL:
					return ESetting.CollaborationEnabled;
				case SUBTYPE_SYNC:
					return ESetting.FeatureRemoteSync;
				default:
					return null;
			}
		}

		/**
		 * Non-numeric or empty text becomes 0, the same value as TYPE_NOTHING and SUBTYPE_NONE, so
		 * bad input ends up as "no command" instead of throwing.
		 */
		private int toInt(String pString)
		{
			try
			{
				return Integer.parseInt(pString);
			}
			catch (NumberFormatException e)
			{
				return 0; //fail silently
			}
		}
	}

	/**
	 * Holds only static members; the private constructor keeps callers on the static methods.
	 */
	@Deprecated
	private DevUtils() {
		Log.d(TAG, "Do not use the private constructor.");
	}

	/**
	 * Reacts to a dialpad event
	 *
	 * @param dialerInput Entered dialer input
	 * @return true if the dialer input was reacted on (private/dev) or not (public)
	 */
	public static boolean react(String dialerInput
								, AbstractActivity pAbsAct
								, JavaConsumer<IScreenEnum> screenSwitcher
								)
	{
		//onCall should also work in developer mode without '#'
		if (CrashTestUtils.onCall(dialerInput, pAbsAct))
		{
			// The crash-test hook runs before the debug-mode check as well as the '#' check; a
			// handled code clears lastMessage so no earlier result is shown for this input.
			lastMessage = "";
			return true;
		}
		
		try
		{
			ClientConfig cfg = ClientConfig.get();
			// Dev codes need an activity, debug mode and non-blank input ending in '#'; anything
			// else returns false, which per the return contract means the input is treated as
			// public.
			if (pAbsAct != null && dialerInput != null && cfg.isDebugMode() && !dialerInput.trim().isEmpty() && dialerInput.trim().endsWith("#"))
			{
				Code code = new Code(dialerInput);
				if (code.hasType())
				{
					switch (code.getType())
					{
						case TYPE_ACCOUNT:
							return addAccount(code);
						case TYPE_XMPPACC:
							return addXmppAccount(code);
						case TYPE_SETTING:
							return switchSetting(code);
						case TYPE_REMOVAL:
							return remove(code);
						case TYPE_DIALOGS:
							return showDialog(code, pAbsAct, screenSwitcher);
						case TYPE_IMGENER:
							return generateIMHistory(code);
						case TYPE_CHAT_ROOM_GENER:
							return cratePublichatRoom();
						default:
							return false;
					}
				}
			}
			return false;
		}
		catch (Exception e)
		{
			// Any handler exception goes to CrashInDebug and is summarized in lastMessage; the
			// input then counts as not handled.
			CrashInDebug.with(TAG, e);
			lastMessage = "Exception: " + e.getMessage();
			return false;
		}
	}

	/**
	 * Flips the boolean setting named by the subtype; e.g. code 0*3*4# reads FeatureProvisioning
	 * and stores its opposite, after overrideProvisioningSettings has aligned the related
	 * provisioning settings with the new value.
	 */
	private static boolean switchSetting(Code pCode)
	{
		if (pCode.hasSubtype())
		{
			Settings settings = BriaGraph.INSTANCE.getSettings();
			if (pCode.getSetting() == null)
			{
				lastMessage = "Invalid setting code";
				return false;
			}
			boolean newCheckVal = !settings.getBool(pCode.getSetting()); // reverse value
			overrideProvisioningSettings(settings, pCode.getSetting(), newCheckVal);
			settings.set(pCode.getSetting(), newCheckVal);
			lastMessage = "Switched " + pCode.getSetting().name() + " to " + newCheckVal;
			return true;
		}
		return false;
	}

	/**
	 * Builds a SIP account from the generic SIP template, fills name, display name, user,
	 * password, domain and voicemail number from the code, creates it and makes it the primary
	 * account. A non-SIP subtype returns true with a message, so the input is consumed without
	 * changes; a creation error returns false.
	 */
	private static boolean addAccount(Code pCode)
	{
		if (pCode.hasSubtype())
		{
			if (!isSipSubtype(pCode.getSubtype()))
			{
				lastMessage = "You're trying to add a SIP account with an XMPP subtype. No puedo. Nothing has been applied.";
				return true;
			}

			Settings settings = BriaGraph.INSTANCE.getSettings();
			IAccounts accounts = BriaGraph.INSTANCE.getAccounts();

			AccountTemplate template = new AccountTemplate(
							getGenericTemplate(settings, Sip).getId(),
							getGenericTemplate(settings, Sip)
					);

			template.set(AccountName, pCode.getAccountName());
			template.set(DisplayName, pCode.getDisplayName());
			template.set(UserName, pCode.getUsername());

			// Password depends on the subtype: CPXZ puts a fixed prefix before the username
			// written twice, FSMR and FSSS pick one of two fixed values by username, NCG looks it
			// up from the typed number, and every other subtype gets a default.
			if (pCode.subtype == SUBTYPE_CPXZ)
			{
				template.set(Password, "<PASSWORD_PREFIX>" + pCode.getUsername() + pCode.getUsername());
			}
			else if (pCode.subtype == SUBTYPE_FSMR || pCode.subtype == SUBTYPE_FSSS)
			{
				if ("1021".equals(pCode.getUsername()) || "1022".equals(pCode.getUsername()) || "1023".equals(pCode.getUsername()))
				{
					template.set(Password, "<PASSWORD_B>");
				}
				else
				{
					template.set(Password, "<PASSWORD_A>");
				}
			}
			else if(pCode.subtype == SUBTYPE_NCG)
			{
				template.set(Password, NcgAccounts.getPassword(pCode.number));
			}
			else
			{
				template.set(Password, "<PASSWORD_DEFAULT>");
			}
			template.set(Domain, pCode.getDomain());
			if (pCode.subtype == SUBTYPE_FSMR || pCode.subtype == SUBTYPE_FSSS)
			{
				template.set(VMNumber, "4000");
			}
			else
			{
				template.set(VMNumber, "101");
			}
			template.set(IsIMPresence, true);
			template.set(IsSMS, true);

			// Only on success is the new account promoted to primary and its name echoed in
			// lastMessage between asterisks.
			CreateAccountResult result = accounts.createAccount(template);
			if (result.error == null)
			{
				Account acct = result.account;
				accounts.setPrimaryAccount(acct);
				lastMessage = "* " + acct.getStr(AccountName) + " *";
				return true;
			}
		}
		return false;
	}

	/**
	 * XMPP counterpart of addAccount: the same template steps but from the generic XMPP template,
	 * with TLS certificate verification turned off, and the new account is enabled rather than
	 * made primary. The display name ends up empty because getDisplayName returns text only for
	 * type 1.
	 */
	private static boolean addXmppAccount(Code pCode)
	{
		if (pCode.hasSubtype())
		{
			if (isSipSubtype(pCode.getSubtype()))
			{
				lastMessage = "You're trying to add an XMPP account with a SIP subtype. No puedo. Nothing has been applied.";
				return true;
			}

			Settings settings = BriaGraph.INSTANCE.getSettings();
			IAccounts accounts = BriaGraph.INSTANCE.getAccounts();

			AccountTemplate template = new AccountTemplate(
							getGenericTemplate(settings, Xmpp).getId(),
							getGenericTemplate(settings, Xmpp)
					);

			template.set(AccountName, pCode.getAccountName());
			template.set(DisplayName, pCode.getDisplayName());
			template.set(UserName, pCode.getUsername());

			// Only PPSS, JABB and CCSD get past the isSipSubtype check, so every XMPP account
			// created here gets a password; PPSS reuses the username.
			if (pCode.subtype == SUBTYPE_PPSS)
			{
				template.set(Password, pCode.getUsername());
			}
			else if (pCode.subtype == SUBTYPE_JABB)
			{
				template.set(Password, "<PASSWORD_C>");
			}
			else if (pCode.subtype == SUBTYPE_CCSD)
			{
				template.set(Password, "<PASSWORD_D>");
			}
			template.set(Domain, pCode.getDomain());
			template.set(VerifyTlsCert, false);

			CreateAccountResult result = accounts.createAccount(template);
			if (result.error == null)
			{
				Account acct = result.account;
				accounts.enableAccount(acct);
				lastMessage = "* " + acct.getStr(AccountName) + " *";
				return true;
			}
		}
		return false;
	}

	private static boolean isSipSubtype(int pSubtype) {
		// Only PPSS (4), JABB (5) and CCSD (7) count as XMPP. Every other value is treated as
		// SIP.
		return pSubtype != SUBTYPE_PPSS && pSubtype != SUBTYPE_JABB && pSubtype != SUBTYPE_CCSD;
	}

	/**
	 * Subtype 1 deletes every configured account; any other subtype leaves accounts untouched and
	 * returns false.
	 */
	private static boolean remove(Code pCode)
	{
		if (pCode.hasSubtype())
		{
			IAccounts accounts = BriaGraph.INSTANCE.getAccounts();

			boolean done = true;
			switch (pCode.getSubtype())
			{
				case SUBTYPE_ACCS:
					// Iterates over a copy, so the loop does not depend on whether deleteAccount
					// changes the collection that getAccounts returned.
					final List<Account> accs = new ArrayList<>(accounts.getAccounts());
					for (Account acc : accs)
					{
						accounts.deleteAccount(acc);
					}
					break;
				default:
					done = false;
					break;
			}
			if (done)
			{
				lastMessage = "Deleted all accounts";
				return true;
			}
		}
		return false;
	}

	/**
	 * Subtypes 1, 2 and 4 open dialogs on the given activity, while 3 and 5 switch screens through
	 * screenSwitcher; an unknown subtype leaves a message and returns false.
	 */
	private static boolean showDialog(Code pCode, AbstractActivity pAbsAct, JavaConsumer<IScreenEnum> screenSwitcher)
	{
		if (pCode.hasSubtype())
		{
			switch (pCode.getSubtype())
			{
				case SUBTYPE_SSMS:
					new SsmDialog(pAbsAct).show();
					lastMessage = "Showing SSM settings switcher";
					return true;
				case SUBTYPE_FEAT:
					new FeatureSwitcherDialog(pAbsAct).show();
					lastMessage = "Showing feature switcher";
					return true;
				case SUBTYPE_SETT:
					screenSwitcher.accept(EScreenList.DEVELOPER_SETTINGS);
					lastMessage = "Showing setting switcher";
					return true;
				case SUBTYPE_PPSS:
					new PushServerSelectionDialog(pAbsAct).show();
					lastMessage = "Showing public push server url settings switcher";
					return true;
				case SUBTYPE_SETV:
					screenSwitcher.accept(EScreenList.DEV_SETTINGS_VIEWER);
					lastMessage = "Showing settings viewer";
					return true;
				default:
					lastMessage = "Invalid dialog code";
			}

		}
		return false;
	}

	/**
	 * Accepts only subtype 1, where it builds two sender/recipient pairs and returns true; other
	 * subtypes return false.
	 */
	private static boolean generateIMHistory (Code pCode){
		if (pCode.hasSubtype())
		{
			switch (pCode.getSubtype())
			{
				case SUBTYPE_FEAT:
					Pair<String, String> myPair = new Pair<>("tester1@203.0.113.10", "tester2@203.0.113.10");
					ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
					pairs.add(myPair);
					Pair<String, String> myPair2 = new Pair<>("tester1@203.0.113.10", "tester3@203.0.113.10");
					pairs.add(myPair2);
					return true;
				default:
					break;
			}

		}
		return false;
	}

	/**
	 * Returns true whatever the subtype, so type 7 input is always treated as handled.
	 */
	private static boolean cratePublichatRoom (){
		IAccounts accounts = BriaGraph.INSTANCE.getAccounts();
		return true;
	}
	
	/**
	 * Acts only for FeatureProvisioning. Enabling it also turns on provisioning auto-login and the
	 * ignore-TLS-certificate policy and shows the AutoLogin, ProvisionLogout and ProvSkipButton
	 * elements; disabling turns both settings off and hides those elements. The visibility map is
	 * edited in place and then stored back under GuiVisibilities.
	 */
	private static void overrideProvisioningSettings(ISettings<ESetting> settings, ESetting pKey, boolean pValue) {
		if (pKey == ESetting.FeatureProvisioning) {
			Map<EGuiElement, EGuiVisibility> guiVisibilitySettings = BriaGraph.INSTANCE.getGuiVisibilityStore().getGuiVisibilities();
			EGuiVisibility newGuiVisibility = pValue ? Enabled : Hidden;

			settings.set(ProvisioningAutoLogin, pValue);
			settings.set(ProvisioningIgnoreTlsCertVerify, pValue);
			guiVisibilitySettings.put(AutoLogin, newGuiVisibility);
			guiVisibilitySettings.put(ProvisionLogout, newGuiVisibility);
			guiVisibilitySettings.put(ProvSkipButton, newGuiVisibility);
			settings.set(GuiVisibilities, guiVisibilitySettings);
		}
	}

	/**
	 * Both account handlers call this twice, once for the template id and once for the second
	 * AccountTemplate constructor argument.
	 */
	private static AccountTemplate getGenericTemplate(Settings settings, EAccountType type) {
		return settings.getAccountTemplatesProvider().getGenericTemplate(type);
	}

}
