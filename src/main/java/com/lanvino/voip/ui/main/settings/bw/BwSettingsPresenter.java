/*
 * Backs a settings screen for server-side call services (call forwarding always, busy and no
 * answer, do not disturb, remote office, simultaneous ring and anywhere locations) and for the
 * account used to reach them. On subscribe it loads that account, an edit transaction on it and
 * the controller's current service objects into fields, then registers as a controller observer.
 * The observer callbacks reload those fields and refresh the screen. The base preference framework
 * reads values through the getStringValue, getBoolValue and getDynamicCount overrides and writes
 * user edits through the update overrides. Those edits change the cached objects and schedule a
 * one-second debounced push to the controller on a Handler. Validation requires non-empty phone
 * numbers for the number fields.
 */
package com.lanvino.voip.ui.main.settings.bw;

import android.os.Handler;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter;

import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as the preference presenter and as an observer of the service management controller.
 * Its state lives in the cached service objects below, which are shared between the getters the
 * screen calls and the delayed runnables that push edits back.
 */
public class BwSettingsPresenter extends AbstractPreferencePresenter implements BWServiceMgtController.IObserver
{
	private static final String	TAG					= "BwSettingsPresenter";
	/**
	 * Debounce delay in milliseconds for each push. With edits at 0, 400 and 900 ms, only one push
	 * runs, at 1900 ms.
	 */
	private static final long	UPDATE_DELAY		= 1000L;

	/**
	 * Cached service objects from the controller, replaced on every reload. Any of them may be
	 * null, and every getter and update branch checks for that before touching them.
	 */
	private SimultaneousRingPersonal	mSimultaneousRing;
	private RemoteOffice	mRemoteOffice;
	private DoNotDisturb	mDoNotDisturb;
	private CallForwardingAlways	mCallForwardingAlways;
	private CallForwardingBusy	mCallForwardingBusy;
	private CallForwardingNoAnswer	mCallForwardingNoAnswer;
	private BroadWorksAnywhere	mAnywhere;
	
	/**
	 * Maps elements to the validation applied in validate. It is filled in onCreate and is also
	 * looked up with an element's parent, so rows of the dynamic number lists inherit their list's
	 * rule.
	 */
	private AbstractMap<EGuiElement, EValidateMethod> 	mValidateMethods 			= new EnumMap<EGuiElement, EValidateMethod>(EGuiElement.class);
	
	/**
	 * Account whose credentials reach the server, with the open transaction holding unsaved edits
	 * to it. Edits are committed only when mUpdateAccountRunnable runs.
	 */
	private Account		mBWAccount;
	private AccountData.Transaction	mTransaction;
	
	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that
	 * constructs the presenter, and every update runnable runs there.
	 */
	private Handler mUpdateHandler = new Handler();
	
	private ISettings<ESetting> getSettings()
	{
		return BriaGraph.INSTANCE.getSettings();
	}
	
	private IAccounts getAccounts()
	{
		return BriaGraph.INSTANCE.getAccounts();
	}
	
	private BWServiceMgtController getBWServiceMgtController()
	{
		return BriaGraph.INSTANCE.getBwServiceMgtController();
	}
		
	private GuiVisibilityStore getGuiVisibilityStore()
	{
		return BriaGraph.INSTANCE.getGuiVisibilityStore();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Each phone-number field, including the two dynamic lists, gets the non-empty check. Rows
		// of the lists are matched through their parent in validate.
		mValidateMethods.put(EGuiElement.BWAnywhereNumbers, 				EValidateMethod.PhoneNumber);
		mValidateMethods.put(EGuiElement.BWCFAlwaysNumber, 					EValidateMethod.PhoneNumber);
		mValidateMethods.put(EGuiElement.BWCFBusyNumber, 					EValidateMethod.PhoneNumber);		
		mValidateMethods.put(EGuiElement.BWCFNoAnswerNumber, 				EValidateMethod.PhoneNumber);
		mValidateMethods.put(EGuiElement.BWRemoteOfficeNumber, 				EValidateMethod.PhoneNumber);
		mValidateMethods.put(EGuiElement.BWSimultaneousRingNumbers, 		EValidateMethod.PhoneNumber);
	}

	@Override
	protected void onSubscribe()
	{
		super.onSubscribe();
		
		// Fields are loaded before attaching, so the first draw already has data. The observer is
		// attached weakly, so this registration does not keep the presenter alive.
		loadBroadworksData();
		
		getBWServiceMgtController().getObservable().attachWeakObserver(this);
	}
	
	@Override
	protected void onUnsubscribe()
	{
		// Detaching first stops reload callbacks before the base class unsubscribes.
		getBWServiceMgtController().getObservable().detachObserver(this);
		
		super.onUnsubscribe();
	}
	
	@Override
	protected Set<Object> getSettingsThatInfluenceVisibilities()
	{
		// Empty, so no setting change makes the framework recompute visibilities here. Service
		// support is checked on every getPreferenceVisibility call instead.
		return new HashSet<Object>();
	}
	
	@Override
	protected Map<EGuiElement, EGuiVisibility> getVisibilities()
	{
		return getGuiVisibilityStore().getGuiVisibilities();
	}
	
	@Override
	protected EGuiVisibility getPreferenceVisibility(IGuiElement element)
	{
		// Starts from the base visibility and only downgrades it to Hidden when the controller
		// reports the matching service as unsupported. It never shows an element the base hid.
		EGuiVisibility visibility = super.getPreferenceVisibility(element);

		if(element == EGuiElement.BroadworksAnywhere)
		{
			if(!getBWServiceMgtController().isServiceSupported("BroadWorks Anywhere"))
			{
				visibility = EGuiVisibility.Hidden;
			}
		}
		else if(element == EGuiElement.BroadworksCallForwardAlways)
		{
			if(!getBWServiceMgtController().isServiceSupported("Call Forwarding Always"))
			{
				visibility = EGuiVisibility.Hidden;
			}	
		}
		else if(element == EGuiElement.BroadworksCallForwardBusy)
		{
			if(!getBWServiceMgtController().isServiceSupported("Call Forwarding Busy"))
			{
				visibility = EGuiVisibility.Hidden;
			}	
		}
		else if(element == EGuiElement.BroadworksCallForwardNoAnswer)
		{
			if(!getBWServiceMgtController().isServiceSupported("Call Forwarding No Answer"))
			{
				visibility = EGuiVisibility.Hidden;
			}	
		}
		else if(element == EGuiElement.BroadworksDoNotDisturb)
		{
			if(!getBWServiceMgtController().isServiceSupported("Do Not Disturb"))
			{
				visibility = EGuiVisibility.Hidden;
			}	
		}
		else if(element == EGuiElement.BroadworksRemoteOffice)
		{
			if(!getBWServiceMgtController().isServiceSupported("Remote Office"))
			{
				visibility = EGuiVisibility.Hidden;
			}	
		}	
		else if(element == EGuiElement.BroadworksSimultaneousRing)
		{
			if(!getBWServiceMgtController().isServiceSupported("Simultaneous Ring Personal"))
			{
				visibility = EGuiVisibility.Hidden;
			}	
		}
		
		return visibility;
	}
	
	@Override
	protected boolean shouldUpdateListPreferenceEntries(IGuiElement element)
	{
		// Only the account chooser and the ring-count list are filled by this class; every other
		// element goes to the base.
		return (element == EGuiElement.BWChooseAccount 
				|| element == EGuiElement.BWCFNoAnswerNumOfRings 
				|| super.shouldUpdateListPreferenceEntries(element));
	}
	
	@Override
	protected void updateListPreferenceEntries(IGuiElement element, AbstractList<String> listEntriesToFill, AbstractList<String> listEntryValuesToFill)
	{
		if(element == EGuiElement.BWChooseAccount)
		{
			// Both lists are cleared first so repeated refreshes don't append duplicates. Entries
			// and values stay index-aligned.
			listEntriesToFill.clear();
			listEntryValuesToFill.clear();
			
			for(Account accnt : getAccounts().getAccounts())
			{
				// Only enabled accounts are offered. The label is the account name and the stored
				// value is the nickname, which is what getStringValue and updateStringValue use
				// for this element.
				if(accnt.isEnabled())
				{
					listEntriesToFill.add(accnt.getStr(EAccountSetting.AccountName));
					listEntryValuesToFill.add(accnt.getNickname());
				}
			}
		}
		else if(element == EGuiElement.BWCFNoAnswerNumOfRings)
		{
			listEntriesToFill.clear();
			listEntryValuesToFill.clear();
			
		 	// Labels for the ring-count choice. "None" maps to value "0" and every other label is
		 	// its own value, so index 0 gives ("None", "0") and index 3 gives ("4", "4"); there is
		 	// no "1".
		 	String[] numbOfRingsList = new String[] {"None", "2", "3", "4", "5", 
	                "6", "7", "8", "9", "10",
	                "11", "12", "13", "14", "15",
	                "16", "17", "18", "19", "20"};
		 	
		 	// Twenty iterations match the twenty labels above.
		 	for(int i=0; i < 20; i++)
		 	{
		 		listEntriesToFill.add(numbOfRingsList[i]);			 		
		 		
		 		if(i == 0)
		 		{
		 			listEntryValuesToFill.add("0");
		 		}
		 		else
		 		{
		 			listEntryValuesToFill.add(numbOfRingsList[i]);	
		 		}
		 	}
		}
	}
	
	@Override
	protected int getDynamicCount(IGuiElement element)
	{
		if(element == EGuiElement.BWAnywhereNumbers)
		{
			// Falls through to the base count when the service object is null. An object without a
			// location list counts as zero rows.
			if(mAnywhere != null)
			{
				return mAnywhere.getLocations() != null ? mAnywhere.getLocations().getLocationCount() : 0;
			}
		}		
		else if(element == EGuiElement.BWSimultaneousRingNumbers)
		{
			if(mSimultaneousRing != null)
			{
				return mSimultaneousRing.getSimRingLocations() != null ? mSimultaneousRing.getSimRingLocations().getSimRingLocationCount() : 0;
			}
		}
		
		return super.getDynamicCount(element);
	}
	
	@Override
	protected void addDynamicElement(IGuiElement element)
	{
		if(element == EGuiElement.BWAnywhereNumbers)
		{
			if(mAnywhere != null)
			{
				// A new row starts blank and active and is only added locally. Nothing is pushed
				// until a number is typed, and the anywhere sync skips blank numbers.
				Location aLocation = new Location();
				aLocation.setActive(true);
				aLocation.setPhoneNumber("");
				aLocation.setDescription("BroadWorks anywhere location created from Bria Mobile for BroadWorks.");
				mAnywhere.getLocations().addLocation(aLocation);
			}
		}
		else if(element == EGuiElement.BWSimultaneousRingNumbers)
		{
			if(mSimultaneousRing != null)
			{
				// Likewise, a new simultaneous-ring row is a blank address requiring answer
				// confirmation, and it is pushed only on the next edit.
				SimRingLocation aSimRingLocation = new SimRingLocation();
				aSimRingLocation.setAddress("");
				aSimRingLocation.setAnswerConfirmationRequired(true);
				mSimultaneousRing.getSimRingLocations().addSimRingLocation(aSimRingLocation);
			}
		}
	}

	@Override
	protected void removeDynamicElement(IGuiElement element, int index)
	{
		if(element == EGuiElement.BWAnywhereNumbers)
		{
			if(mAnywhere != null)
			{
				// Removal is local first, then scheduled for push. The anywhere list may drop to
				// zero rows, in which case the sync deletes every server location.
				mAnywhere.getLocations().removeLocationAt(index);
				updateBwAnywhere();
			}
		}	
		else if(element == EGuiElement.BWSimultaneousRingNumbers)
		{
			if(mSimultaneousRing != null)
			{
				// The last simultaneous-ring row is never removed; the user gets a message instead
				// and the list stays at one row.
				if(mSimultaneousRing.getSimRingLocations().getSimRingLocationCount() == 1)
				{
					// Refresh the screen.  Otherwise, the delete icon will
					// stay on the one and only field.
					firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
					
					// Inform the user.
					firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tSimultaneousRingNumberRemoveError));
				}
				else
				{
					mSimultaneousRing.getSimRingLocations().removeSimRingLocationAt(index);
					updateSimultaneousRing();
				}
			}
		}
	}

	/**
	 * Refreshes all cached state from the module and the controller, and is called on subscribe
	 * and from both observer callbacks. If getting the account or its transaction throws, the
	 * failure is logged and any field not yet assigned keeps its previous value. The service
	 * objects are reloaded either way.
	 */
	private void loadBroadworksData()
	{
		// Take the BroadWorks account and start an edit transaction on it.
		try
		{
			mBWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();			
			mTransaction = mBWAccount.getData().getTransaction();
		}
		catch (BroadWorksException e)
		{
			Log.fail(TAG, "", e);			
		}
		
		// Each reference is replaced with the controller's current object, so a pending update
		// runnable pushes whatever was loaded last.
		mAnywhere = getBWServiceMgtController().getBroadWorksAnywhere();
		mCallForwardingAlways = getBWServiceMgtController().getCallForwardingAlways();
		mCallForwardingBusy = getBWServiceMgtController().getCallForwardingBusy();
		mCallForwardingNoAnswer = getBWServiceMgtController().getCallForwardingNoAnswer();
		mDoNotDisturb = getBWServiceMgtController().getDoNotDisturb();
		mRemoteOffice = getBWServiceMgtController().getRemoteOffice();
		mSimultaneousRing = getBWServiceMgtController().getSimultaneousRingPersonal();
	}
	
	/**
	 * Left empty, like saveData below: edits are pushed as they happen through the delayed update
	 * methods rather than in a prepare or save pass.
	 */
	@Override
	protected void prepareData()
	{
	}
		
	@Override
	protected void saveData()
	{
	}
	
	@Override
	protected String getStringValue(IGuiElement element)
	{
		// Summary rows for each service show active or inactive, and a null service object reads
		// as inactive.
		if(element == EGuiElement.BroadworksCallForwardAlways)
		{
			return getString(mCallForwardingAlways == null || !mCallForwardingAlways.isActive() ? R.string.t_inactive : R.string.t_active);
		}
		else if(element == EGuiElement.BroadworksCallForwardBusy)
		{
			return getString(mCallForwardingBusy == null || !mCallForwardingBusy.isActive() ? R.string.t_inactive : R.string.t_active);
		}						
		else if(element == EGuiElement.BroadworksCallForwardNoAnswer)
		{
			return getString(mCallForwardingNoAnswer == null || !mCallForwardingNoAnswer.isActive() ? R.string.t_inactive : R.string.t_active);
		}
		else if(element == EGuiElement.BroadworksDoNotDisturb)
		{
			return getString(mDoNotDisturb == null || !mDoNotDisturb.isActive() ? R.string.t_inactive : R.string.t_active);
		}
		else if(element == EGuiElement.BroadworksRemoteOffice)
		{
			return getString(mRemoteOffice == null || !mRemoteOffice.isActive() ? R.string.t_inactive : R.string.t_active);
		}				
		else if(element == EGuiElement.BroadworksSimultaneousRing)
		{
			return getString(mSimultaneousRing == null || !mSimultaneousRing.isActive() ? R.string.t_inactive : R.string.t_active);
		}
		else if(element == EGuiElement.BWXspServer)
		{
			// The server address comes from global settings, not from the account.
			return getSettings().getStr(ESetting.BroadWorksXsiServer);
		}
		else if(element == EGuiElement.BWChooseAccount)
		{
			// Account fields are read from the transaction, so unsaved edits show. With no
			// account, these cases fall through to the final null.
			if(mBWAccount != null)
			{
				return mTransaction.getNickname();
			}
		}
		else if(element == EGuiElement.BWUsername)
		{		
			if(mBWAccount != null)
			{
				return mTransaction.getStr(EAccountSetting.BwUserName);
			}
		}
		else if(element == EGuiElement.BWPassword)
		{			
			if(mBWAccount != null)
			{
				return mTransaction.getStr(EAccountSetting.BwPassword);
			}
		}
		else if(element == EGuiElement.BWCFAlwaysNumber)
		{
			if(mCallForwardingAlways != null)
			{
				return mCallForwardingAlways.getForwardToPhoneNumber();
			}
		}
		else if(element == EGuiElement.BWCFBusyNumber)
		{
			if(mCallForwardingBusy != null)
			{
				return mCallForwardingBusy.getForwardToPhoneNumber();
			}			
		}
		else if(element == EGuiElement.BWCFNoAnswerNumber)
		{
			if(mCallForwardingNoAnswer != null)
			{
				return mCallForwardingNoAnswer.getForwardToPhoneNumber();
			}			
		}
		else if(element == EGuiElement.BWCFNoAnswerNumOfRings)
		{
			if(mCallForwardingNoAnswer != null)
			{
				return mCallForwardingNoAnswer.getNumberOfRings();
			}			
		}		
		else if(element == EGuiElement.BWRemoteOfficeNumber)
		{
			if(mRemoteOffice != null)
			{
				return mRemoteOffice.getRemoteOfficeNumber();
			}	
		}
		// Returns null for unknown elements and for any case whose backing object is missing. This
		// overload never delegates to the base.
		return null;
	}
	
	@Override
	protected String getStringValue(IGuiElement element, int pos)
	{
		if(element == EGuiElement.BWAnywhereNumbers)
		{
			if(mAnywhere != null)
			{
				// pos indexes the same list that getDynamicCount counted.
				return mAnywhere.getLocations().getLocation(pos).getPhoneNumber();
			}
		}
		else if(element == EGuiElement.BWSimultaneousRingNumbers)
		{
			if(mSimultaneousRing != null)
			{
				return mSimultaneousRing.getSimRingLocations().getSimRingLocation(pos).getAddress();
			}
		}
		
		return super.getStringValue(element, pos);
	}
	
	@Override
	protected boolean getBoolValue(IGuiElement element)
	{
		// Defaults to false, so a missing service object shows its switches off.
		boolean val = false;
		
		if(element == EGuiElement.BWEnterpriseCallsEnabled)
		{
			val = getSettings().getBool(ESetting.BroadWorksEnterpriseCall);
		}
		else if(element == EGuiElement.BWAnywhereEnabled)
		{
			if(mAnywhere != null)
			{
				// The anywhere switch reflects the alert-all-locations-for-click-to-dial flag, not
				// an active flag.
				val = mAnywhere.isAlertAllLocationsForClickToDialCalls();
			}
		}
		else if(element == EGuiElement.BWCFAlwaysEnabled)
		{
			if(mCallForwardingAlways != null)
			{
				val = mCallForwardingAlways.isActive();
			}	
		}
		else if(element == EGuiElement.BWCFAlwaysRingSplash)
		{
			if(mCallForwardingAlways != null)
			{
				val = mCallForwardingAlways.isRingSplash();
			}	
		}
		else if(element == EGuiElement.BWCFBusyEnabled)
		{
			if(mCallForwardingBusy != null)
			{
				val = mCallForwardingBusy.isActive();
			}	
		}
		else if(element == EGuiElement.BWCFNoAnswerEnabled)
		{
			if(mCallForwardingNoAnswer != null)
			{
				val = mCallForwardingNoAnswer.isActive();
			}	
		}
		else if(element == EGuiElement.BWDndEnabled)
		{
			if(mDoNotDisturb != null)
			{
				val = mDoNotDisturb.isActive();
			}	
		}
		else if(element == EGuiElement.BWDndRingSplash)
		{
			if(mDoNotDisturb != null)
			{
				val = mDoNotDisturb.isRingSplash();
			}	
		}
		else if(element == EGuiElement.BWRemoteOfficeEnabled)
		{
			if(mRemoteOffice != null)
			{
				val = mRemoteOffice.isActive();
			}	
		}
		else if(element == EGuiElement.BWSimultaneousRingEnabled)
		{
			if(mSimultaneousRing != null)
			{
				val = mSimultaneousRing.isActive();
			}	
		}
		else if(element == EGuiElement.BWSimultaneousRingDoNotRingOnCall)
		{
			if(mSimultaneousRing != null)
			{
				// Derived by comparing the incoming-calls text, case-insensitively, with a
				// localized string. updateBoolValue writes that same string, so both must use the
				// same resource.
				val = mSimultaneousRing.getIncomingCalls().equalsIgnoreCase(getString(R.string.t_do_not_ring_if_i_am_already_on_call));
			}	
		}
		
		return val;
	}
	
	@Override
	protected void updateStringValue(IGuiElement element, String value)
	{
		if(element == EGuiElement.BWXspServer)
		{
			// Written straight to global settings, with no delayed push.
			getSettings().set(ESetting.BroadWorksXsiServer, value);
		}
		else if(element == EGuiElement.BWChooseAccount)
		{
			// Only a change of account acts. It looks up the chosen nickname, opens a fresh
			// transaction, refreshes so the account fields show the new values, then schedules the
			// commit.
			if(mBWAccount == null || !mBWAccount.getNickname().equals(value))
			{
				mBWAccount = getAccounts().getAccountByNickname(value);
				mTransaction = mBWAccount.getData().getTransaction();
				
				firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
				updateAccount();
			}
		}
		else if(element == EGuiElement.BWUsername)
		{			
			if(mBWAccount != null)
			{
				// Stored in the transaction only; the delayed account update commits it and then
				// requests a full reload.
				mTransaction.set(EAccountSetting.BwUserName, value);
				updateAccount();
			}
		}
		else if(element == EGuiElement.BWPassword)
		{			
			if(mBWAccount != null)
			{
				mTransaction.set(EAccountSetting.BwPassword, value);
				updateAccount();
			}
		}	
		else if(element == EGuiElement.BWCFAlwaysNumber)
		{
			if(mCallForwardingAlways != null)
			{
				mCallForwardingAlways.setForwardToPhoneNumber(value);
				updateCFAlways();
			}
		}
		else if(element == EGuiElement.BWCFBusyNumber)
		{
			if(mCallForwardingBusy != null)
			{
				mCallForwardingBusy.setForwardToPhoneNumber(value);
				updateCFBusy();
			}
		}
		else if(element == EGuiElement.BWCFNoAnswerNumber)
		{
			if(mCallForwardingNoAnswer != null)
			{
				mCallForwardingNoAnswer.setForwardToPhoneNumber(value);
				updateCFNoAnswer();
			}
		}	
		else if(element == EGuiElement.BWCFNoAnswerNumOfRings)
		{
			if(mCallForwardingNoAnswer != null)
			{
				mCallForwardingNoAnswer.setNumberOfRings(value);
				updateCFNoAnswer();
			}
		}	
		else if(element == EGuiElement.BWRemoteOfficeNumber)
		{
			if(mRemoteOffice != null)
			{
				mRemoteOffice.setRemoteOfficeNumber(value);
				updateRemoteOffice();
			}
		}		
		
		// The base class also sees every single-value update, including the ones handled above.
		super.updateStringValue(element, value);
	}
	
	@Override
	protected void updateStringValue(IGuiElement element, int pos, String value)
	{
		if(element == EGuiElement.BWAnywhereNumbers)
		{
			if(mAnywhere != null)
			{				
				// Editing a row schedules the whole anywhere sync rather than a per-row call.
				mAnywhere.getLocations().getLocation(pos).setPhoneNumber(value);
				updateBwAnywhere();
			}
		}
		else if(element == EGuiElement.BWSimultaneousRingNumbers)
		{
			if(mSimultaneousRing != null)
			{
				mSimultaneousRing.getSimRingLocations().getSimRingLocation(pos).setAddress(value);
				updateSimultaneousRing();
			}				
		}
	}
	
	@Override
	protected void updateBoolValue(IGuiElement element, boolean value)
	{
		if(element == EGuiElement.BWEnterpriseCallsEnabled)
		{
			// Global setting, applied at once.
			getSettings().set(ESetting.BroadWorksEnterpriseCall, value);
		}
		else if(element == EGuiElement.BWAnywhereEnabled)
		{
			if(mAnywhere != null)
			{
				mAnywhere.setAlertAllLocationsForClickToDialCalls(value);
				updateBwAnywhere();
			}
		}
		else if(element == EGuiElement.BWCFAlwaysEnabled)
		{
			if(mCallForwardingAlways != null)
			{
				mCallForwardingAlways.setActive(value);
				updateCFAlways();
			}	
		}
		else if(element == EGuiElement.BWCFAlwaysRingSplash)
		{
			if(mCallForwardingAlways != null)
			{
				mCallForwardingAlways.setRingSplash(value);
				updateCFAlways();
			}	
		}
		else if(element == EGuiElement.BWCFBusyEnabled)
		{
			if(mCallForwardingBusy != null)
			{
				mCallForwardingBusy.setActive(value);
				updateCFBusy();
			}	
		}
		else if(element == EGuiElement.BWCFNoAnswerEnabled)
		{
			if(mCallForwardingNoAnswer != null)
			{
				mCallForwardingNoAnswer.setActive(value);
				updateCFNoAnswer();
			}	
		}
		else if(element == EGuiElement.BWDndEnabled)
		{
			if(mDoNotDisturb != null)
			{
				mDoNotDisturb.setActive(value);
				updateDnd();
			}	
		}
		else if(element == EGuiElement.BWDndRingSplash)
		{
			if(mDoNotDisturb != null)
			{
				mDoNotDisturb.setRingSplash(value);
				updateDnd();
			}	
		}
		else if(element == EGuiElement.BWRemoteOfficeEnabled)
		{
			if(mRemoteOffice != null)
			{
				mRemoteOffice.setActive(value);
				updateRemoteOffice();
			}	
		}
		else if(element == EGuiElement.BWSimultaneousRingEnabled)
		{
			if(mSimultaneousRing != null)
			{
				mSimultaneousRing.setActive(value);
				updateSimultaneousRing();
			}	
		}
		else if(element == EGuiElement.BWSimultaneousRingDoNotRingOnCall)
		{
			if(mSimultaneousRing != null)
			{
				// A true switch stores the do-not-ring text and false stores the ring-for-all
				// text. getBoolValue reads the value back by comparing against the former.
				mSimultaneousRing.setIncomingCalls(value ? getString(R.string.t_do_not_ring_if_i_am_already_on_call) : getString(R.string.t_ring_for_all_incoming_calls));
				updateSimultaneousRing();
			}	
		}
		
		super.updateBoolValue(element, value);
	}		
	
	@Override
	protected ValidateResult validate(IGuiElement guiElement, Object value)
	{
		// Toggling forwarding-always is checked against the stored forward-to number, not the
		// boolean. A null number is treated as empty, so the switch fails validation until a
		// number exists.
		if (guiElement instanceof EGuiElement)
		{
			switch ((EGuiElement) guiElement)
			{
				case BWCFAlwaysEnabled :
					String phoneNum = getStringValue(EGuiElement.BWCFAlwaysNumber);
					if(phoneNum == null)phoneNum = ""; 					
					return validatePhoneNumber(phoneNum);
				default :
					break;
			}
		}
		
		// The direct lookup comes first, then the parent, so a row of BWAnywhereNumbers or
		// BWSimultaneousRingNumbers gets its list's phone-number rule.
		EValidateMethod validatorMethod = mValidateMethods.get(guiElement);
		if(validatorMethod == null)
		{
			validatorMethod = mValidateMethods.get(guiElement.getParent());
		}

		if (validatorMethod != null)
		{
			switch (validatorMethod)
			{
				case PhoneNumber :
					return validatePhoneNumber(value);
				default :
					break;
			}
		}
		
		// Elements with no rule here fall to the base validation.
		return super.validate(guiElement, value);
	}
	
		
	/**
	 * Validation kinds used as values in mValidateMethods; only one kind exists.
	 */
	private enum EValidateMethod
	{
		PhoneNumber
	}
	
	/**
	 * Presenter event for a long message, fired with the message string as payload when the last
	 * simultaneous-ring row can't be removed.
	 */
	public enum Events implements IPresenterEventTypeEnum
	{
		SHOW_MESSAGE_LONG
	}

	/**
	 * Only an empty String fails, with a message asking for a phone number. Non-strings and
	 * non-empty strings return the result as constructed.
	 */
	private ValidateResult validatePhoneNumber(Object value)
	{
		ValidateResult result = new ValidateResult();
		if (value instanceof String)
		{
			if (TextUtils.isEmpty( (String) value))
			{
				result.valid = false;
				result.message = getString(R.string.tEnterThe, getString(R.string.tEnterPhoneNumber));
			}
		}
		return result;
	}
	
	/**
	 * Removing any pending post before posting again means a burst of edits yields a single run,
	 * one second after the last edit.
	 */
	private void updateAccount()
	{
		mUpdateHandler.removeCallbacks(mUpdateAccountRunnable);
		mUpdateHandler.postDelayed(mUpdateAccountRunnable, UPDATE_DELAY);
	}
	
	/**
	 * Records the chosen account's nickname as the active account setting, commits the
	 * transaction's pending edits and asks the controller to reload all service data.
	 */
	private Runnable mUpdateAccountRunnable = new Runnable()
	{	
		public void run()
		{
			getSettings().set(ESetting.BroadWorksAccountId, mBWAccount.getNickname());
			getAccounts().updateAccount(mBWAccount, mTransaction);

			getBWServiceMgtController().reloadAllBroadWorksData();
		}
	};
	
	private void updateBwAnywhere()
	{
		mUpdateHandler.removeCallbacks(mUpdateBwAnywhereRunnable);
		mUpdateHandler.postDelayed(mUpdateBwAnywhereRunnable, UPDATE_DELAY);
	}
	
	/**
	 * Reconciles the locally edited location list with the server's live copy in two passes, then
	 * pushes the alert flag. For example, device numbers A, B and a blank row against server B, C
	 * creates A, leaves B, deletes C and ignores the blank.
	 */
	private Runnable mUpdateBwAnywhereRunnable = new Runnable()
	{	
		public void run()
		{
		    boolean foundLocation;
			BroadWorksAnywhere liveAnywhere = getBWServiceMgtController().getBroadWorksAnywhere();
			
			// Nothing is synced if either list source is missing.
			if (liveAnywhere != null && mAnywhere != null)
			{
			    // The flag is copied onto the live object, because that object is the one sent by
			    // setBroadWorksAnywhere at the end.
			    liveAnywhere.setAlertAllLocationsForClickToDialCalls(mAnywhere.isAlertAllLocationsForClickToDialCalls());
			    
			    Iterator<Location> iter;
			    Location[] deviceLocationList;

			    // Add new locations from the device to the broadworks.
			    {
			        for (Location deviceLocation : mAnywhere.getLocations().getLocation())
	                {
			            // The location must have a phone number.
			            if (TextUtils.isEmpty(deviceLocation.getPhoneNumber()) == false)
			            {
			                // Linear search of the server list by exact phone-number equality,
			                // stopping at the first match.
			                foundLocation = false;
    			            for (iter = liveAnywhere.getLocations().iterateLocation(); iter.hasNext() && foundLocation == false;)
    			            {
    			                if (iter.next().getPhoneNumber().equals(deviceLocation.getPhoneNumber()))
    			                    foundLocation = true;
    			            }
    			            
    			            if (foundLocation == false)
    			            {
    			                // A number absent from the server is created active, with the
    			                // other options switched off.
    			                BroadWorksAnywhereLocation args = new BroadWorksAnywhereLocation();
    			                args.setActive(true);
    			                args.setPhoneNumber(deviceLocation.getPhoneNumber());
    			                args.setDescription("BroadWorks anywhere location created from Bria Android for BroadWorks.");
    			                args.setUseDiversionInhibitor(false);
    			                args.setAnswerConfirmationRequired(false);
    			                args.setBroadworksCallControl(false);
    			                
    			                try
                                {
                                    getBWServiceMgtController().createBWBroadWorksAnywhereLocation(args);
                                }
                                catch(BroadWorksException ex)
                                {
                                    // A failed create is logged and the loop continues with the
                                    // next number.
                                    Log.d(TAG, "Error while creating BroadWorks location");
                                }
    			            }		                
			            }
	                }			        
			    }
			    
			    // Remove locations that only exist on the broadworks.
			    {
    			    // Get all of the locations from broadworks and see if they are in the updated list from the device.
		            for (iter = liveAnywhere.getLocations().iterateLocation(); iter.hasNext(); )
		            {
		                // If the live location number is not on the device, remove it from the server.
		                foundLocation = false;
		                Location liveLocation = iter.next();
		                // Local numbers are re-read for each server location. Blank local rows
		                // never match, so they can't keep a server entry alive.
		                deviceLocationList = mAnywhere.getLocations().getLocation();		                
		                for (int i = 0, length = deviceLocationList.length; i < length && foundLocation == false; i++)
		                {
		                    Location devLocation = deviceLocationList[i];

	                        // Does the number match?
	                        if (TextUtils.isEmpty(devLocation.getPhoneNumber()) == false && liveLocation.getPhoneNumber().equals(devLocation.getPhoneNumber()))
	                            foundLocation = true;
		                }
		                
		                // If the location was not found, then remove it.
		                if (foundLocation == false)
		                {
		                    try
			                {
			                    // Deletion is by phone number; a failure is logged and the loop
			                    // goes on.
			                    getBWServiceMgtController().deleteBWBroadWorksAnywhereLocation(liveLocation.getPhoneNumber());
			                }
			                catch(BroadWorksException ex)
			                {
			                    Log.d(TAG, "Error while deleting BroadWorks location");
			                }
		                }
		            }
			    }

                try
                {
                    // Sends the live object carrying the copied alert flag.
                    getBWServiceMgtController().setBroadWorksAnywhere(liveAnywhere);
                }
                catch (BroadWorksException e)
                {
                    Log.fail(TAG, "", e);
                }
			}
		}
	};
	
	/**
	 * Uses the same debounce as updateAccount, with one runnable per service, so edits to
	 * different services don't cancel each other.
	 */
	private void updateCFAlways()
	{
		mUpdateHandler.removeCallbacks(mUpdateCFAlwaysRunnable);
		mUpdateHandler.postDelayed(mUpdateCFAlwaysRunnable, UPDATE_DELAY);
	}
	
	/**
	 * Each service runnable sends the cached object as it stands at run time, so the last edit
	 * within the delay wins. Failures are only logged.
	 */
	private Runnable mUpdateCFAlwaysRunnable = new Runnable()
	{	
		public void run()
		{
			try
			{
				getBWServiceMgtController().setCallForwardingAlways(mCallForwardingAlways);		
			} 
			catch (BroadWorksException e)
			{
				Log.fail(TAG, "", e);
			}
		}
	};
	
	private void updateCFBusy()
	{
		mUpdateHandler.removeCallbacks(mUpdateCFBusyRunnable);
		mUpdateHandler.postDelayed(mUpdateCFBusyRunnable, UPDATE_DELAY);
	}
	
	private Runnable mUpdateCFBusyRunnable = new Runnable()
	{	
		public void run()
		{
			try
			{
				getBWServiceMgtController().setCallForwardingBusy(mCallForwardingBusy);				
			} 
			catch (BroadWorksException e)
			{
				Log.fail(TAG, "", e);
			}
		}
	};
	
	private void updateCFNoAnswer()
	{
		mUpdateHandler.removeCallbacks(mUpdateCFNoAnswerRunnable);
		mUpdateHandler.postDelayed(mUpdateCFNoAnswerRunnable, UPDATE_DELAY);
	}
	
	private Runnable mUpdateCFNoAnswerRunnable = new Runnable()
	{	
		public void run()
		{
			try
			{
				getBWServiceMgtController().setCallForwardingNoAnswer(mCallForwardingNoAnswer);		
			} 
			catch (BroadWorksException e)
			{
				Log.fail(TAG, "", e);
			}
		}
	};
	
	private void updateDnd()
	{
		mUpdateHandler.removeCallbacks(mUpdateDndRunnable);
		mUpdateHandler.postDelayed(mUpdateDndRunnable, UPDATE_DELAY);
	}
	
	private Runnable mUpdateDndRunnable = new Runnable()
	{	
		public void run()
		{
			try
			{
				getBWServiceMgtController().setDoNotDisturb(mDoNotDisturb);		
			} 
			catch (BroadWorksException e)
			{
				Log.fail(TAG, "", e);
			}
		}
	};
	
	private void updateRemoteOffice()
	{
		mUpdateHandler.removeCallbacks(mUpdateRemoteOfficeRunnable);
		mUpdateHandler.postDelayed(mUpdateRemoteOfficeRunnable, UPDATE_DELAY);
	}
	
	private Runnable mUpdateRemoteOfficeRunnable = new Runnable()
	{	
		public void run()
		{
			try
			{
				getBWServiceMgtController().setRemoteOffice(mRemoteOffice);		
			} 
			catch (BroadWorksException e)
			{
				Log.fail(TAG, "", e);
			}
		}
	};
	
	private void updateSimultaneousRing()
	{
		mUpdateHandler.removeCallbacks(mUpdateSimRingRunnable);
		mUpdateHandler.postDelayed(mUpdateSimRingRunnable, UPDATE_DELAY);
	}
	
	private Runnable mUpdateSimRingRunnable = new Runnable()
	{	
		public void run()
		{
			try
			{
				getBWServiceMgtController().setSimultaneousRingPersonal(mSimultaneousRing);
			} 
			catch (BroadWorksException e)
			{
				Log.fail(TAG, "", e);
			}
		}
	};

	@Override
	public void onDataChanged()
	{
		// Reload the broadworks data.
		loadBroadworksData();		

		// The refresh follows the reload so the screen reads the new objects.
		firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);		
	}

	/**
	 * Handled like onDataChanged: every field is reloaded and the screen refreshed.
	 */
	@Override
	public void onReloadDataFinished()
	{
		// Reload the broadworks data.
		loadBroadworksData();
		
		firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);	
	}
}
