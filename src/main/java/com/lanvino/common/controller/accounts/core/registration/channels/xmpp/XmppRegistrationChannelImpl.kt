/*
 * Runs one XMPP account's registration on top of the SDK's XmppAccount, as the Xmpp channel of the
 * registration framework. createAction builds the SDK account from the account settings and
 * attaches the status handler and the roster and vCard objects. registerAction enables that
 * account, unregisterAction disables it and deleteAction removes it, so createAction must come
 * first. The SDK's status callbacks are wrapped as StateChange.AccountStatus actions and handed to
 * putOnThread; stateChangeAction then maps each status to an EXmppRegistrationState. The mapping
 * depends on internalState, which records the last request made. stateChangeTimeout ends a
 * Registering or Unregistering state that lasts too long.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext.Origin
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.XmppCommon
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.decodeXmppAccountError
import com.lanvino.common.sdkwrapper.decodeXmppAccountStatus
import com.lanvino.common.util.BrandedStrings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.XmppAccountSdkObjects
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiRoster
import com.counterpath.sdk.XmppApiVCard
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.XmppAccountHandler
import com.counterpath.sdk.pb.Xmpp

import java.util.EnumSet

/**
 * Registration channel whose public state is always an EXmppRegistrationState, set only through
 * setChannelState.
 */
class XmppRegistrationChannelImpl(
    context: Context, sipPhoneAndroid: SipPhoneAndroid, accountData: AccountData,
    observer: IRegistrationChannelObserver, id: String, private val mSettings: ISettingsReader<ESetting>,
    private val mNetworkModule: NetworkModule, private val mBrandedStrings: BrandedStrings,
    private val xmppRosterEventAggregator: XmppRosterEventAggregator, private val xmppVCardEventAggregator: XmppVCardEventAggregator
) : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {
	/**
	 * Null until createAction and again after deleteAction; registerAction dereferences it with
	 * !!, so it needs createAction to have run.
	 */
	private var mSdkAccount: XmppAccount? = null
	/**
	 * Placeholder until createAction replaces it with objects keyed by the account identifier;
	 * getData exposes whichever instance is current.
	 */
	private var mXmppAccountSdkObjects = XmppAccountSdkObjects("", xmppRosterEventAggregator, xmppVCardEventAggregator)
	/**
	 * Last request made on the SDK account; stateChangeAction reads the same SDK status
	 * differently for a registration than for an unregistration or delete.
	 */
	private var internalState: InternalState = InternalState.None

	/**
	 * Only status changes feed the state machine; general and licensing errors are just logged.
	 */
	private val xmppAccountHandler: XmppAccountHandler.XmppAccountHandlerAdapter = object : XmppAccountHandler.XmppAccountHandlerAdapter() {
        override fun onAccountStatusChangedEvent(xmppAccount: XmppAccount, msg: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent) {
            AccountsLog.d(TAG, "onAccountStatusChangedEvent" +
                    " status:" + msg.accountStatus.decodeXmppAccountStatus() +
                    " error:" + msg.errorStatusCode.decodeXmppAccountError() + " " + msg.errorText +
                    " handle: " + xmppAccount.handle().get())

            // Tagged with origin SDKCallback so the resulting state change can be told apart from
            // user requests and timeouts.
            putOnThread(StateChange.AccountStatus(msg, RegistrationRequestContext(Origin("SDKCallback"))))
        }

		override fun onError(account: XmppAccount, msg: Xmpp.XmppAccountEvents.XmppErrorEvent) {
			AccountsLog.d(TAG, "onError " + msg.errorText)
		}

		override fun onLicensingError(account: XmppAccount?, msg: Xmpp.XmppAccountEvents.XmppLicensingErrorEvent?) {
			AccountsLog.d(TAG, "onLicensingError")
		}
	}

	init {
		// Set here because typedState casts state to EXmppRegistrationState and would fail on any
		// other type.
		mState = EXmppRegistrationState.Unregistered
	}

	/**
	 * The !! throws if the referenced AccountData is no longer held.
	 */
	private val accountData: AccountData
		get() = mAccountDataRef.get()!!

    private val context: Context
        get() = mContextRef.get()!!

	override val channel: ERegistrationChannel
        get() = ERegistrationChannel.Xmpp

	/**
	 * Adds the SDK account, which is null before createAction and after deleteAction, to the base
	 * channel data.
	 */
	override fun getData(): MutableMap<ERegistrationChannelData, Any?> {
        val map = super.getData()
        map[ERegistrationChannelData.SdkAccount] = mSdkAccount
        map[ERegistrationChannelData.XmppSdkObjects] = mXmppAccountSdkObjects
        return map
	}

	/**
	 * Per-account settings this channel reads when mapping SDK settings or checking mobile data.
	 */
	override fun getAccountSettings(): Set<EAccountSetting> {
		return EnumSet.of(
			EAccountSetting.UserName,
			EAccountSetting.Domain,
			EAccountSetting.Password,
			EAccountSetting.VerifyTlsCert,
			EAccountSetting.OutProxy,
			EAccountSetting.XmppResource,
			EAccountSetting.XmppKeepalive,
			EAccountSetting.XmppKeepAliveUsePing,
			EAccountSetting.XmppPriority,
				EAccountSetting.IpVersionTypeWifi,
				EAccountSetting.IpVersionTypeMobile,
				EAccountSetting.Disable3gCallAcc,
				EAccountSetting.CertPublicKeysRequired,
				EAccountSetting.CertPublicKeysAccepted,
				EAccountSetting.UsePushNotifications
		)
	}

	override fun getGlobalSettings(): Set<ESetting> {
		return GlobalSettings
	}

	/**
	 * Order matters: the handler is attached before ApplySettings, and the account exists before
	 * it is passed to the SDK objects.
	 */
	override fun createAction(action: RegistrationAction) {
		mXmppAccountSdkObjects = XmppAccountSdkObjects(accountData.identifier, xmppRosterEventAggregator, xmppVCardEventAggregator)

		val data = accountData
		val requestContext = action.requestContext

		AccountsLog.d(TAG, "Creating XMPP account " + data.getStr(EAccountSetting.AccountName))

		// The Wi-Fi state at creation time is fed into the mapped settings.
		val xmppSettings = ChannelUtils.mapXmppAccountSettings(data, mNetworkModule.isWifiConnected)
		mSdkAccount = XmppAccount.create(mSipPhoneAndroidRef.get(), xmppSettings)
		mSdkAccount!!.addHandler(xmppAccountHandler)
		// Creation always lifts the network restriction; only registerAction turns it on again.
		mSdkAccount!!.setNetworkRestriction(2, false)
		mSdkAccount!!.ApplySettings()

        setChannelState(EXmppRegistrationState.Unregistered, null, requestContext)

        mXmppAccountSdkObjects.setXmppAccount(mSdkAccount!!)

        // Roster and vCard objects are optional and are attached only when the SDK returns those
        // APIs.
        val xmppApiRoster = XmppApiRoster.get(mSdkAccount)
        if (xmppApiRoster != null) {
        	mXmppAccountSdkObjects.setXmppRoster(xmppApiRoster.createRoster())
        }
        val xmppApiVCard = XmppApiVCard.get(mSdkAccount)
        if (xmppApiVCard != null) {
			mXmppAccountSdkObjects.setXmppVCard(xmppApiVCard.newVCard())
        }
	}

	override fun deleteAction(action: RegistrationAction) {
		// Set first so status events that arrive during teardown are handled as an unregistration.
		internalState = InternalState.Deleting
		mXmppAccountSdkObjects.destroy()
		val xmppAccount = mSdkAccount
		// Cleared before removal so getData no longer returns an account that is being removed.
		mSdkAccount = null
		if (xmppAccount != null) {
			xmppAccount.removeHandler(xmppAccountHandler)
			XmppAccount.removeAccount(xmppAccount)
		}
	}

	/**
	 * If ImPresence is off, the channel reports Unregistered with the tIMDisabled message and the
	 * SDK account is never enabled.
	 */
	override fun registerAction(action: RegistrationAction) {
		val requestContext = action.requestContext
		val accountData = accountData

		AccountsLog.d(TAG, "Logging in XMPP account " + accountData.getStr(EAccountSetting.AccountName))
		if (!mSettings.getBool(ESetting.ImPresence)) {
			setChannelState(
				EXmppRegistrationState.Unregistered,
				RegistrationChannelError(ERegistrationChannel.Xmpp, -1, context.getString(R.string.tIMDisabled)),
				requestContext
			)
			return
		}

	    val networkType = mNetworkModule.connectionType

		val allow3gCall: Boolean = mSettings.getBool(ESetting.Allow3gCall)
	    val areMobileDataAllowedForXmppAccount = accountData.isMobileDataAllowed(mSettings)
	    // True when either the global Allow3gCall or the account's own mobile-data permission is
	    // off; for example, Allow3gCall true with the account disallowing mobile data gives true.
	    val restrictAllNetworks = !allow3gCall || !areMobileDataAllowedForXmppAccount
	    AccountsLog.d(TAG, "Current Network Type: " + networkType
	            + ", Mobile Data Usage: " + allow3gCall
	            + ", Mobile Data Usage For Xmpp Account: " + areMobileDataAllowedForXmppAccount)


	    if(restrictAllNetworks){
            mSdkAccount!!.setNetworkRestriction(2, true)
        }
		// Set before enable() so that the first status events are mapped as registration results.
		internalState = InternalState.RegistrationRequested
		mSdkAccount!!.enable()

		var channelState = EXmppRegistrationState.Registering
		var error: IRegistrationChannelError? = null

	    // && binds before ||, so this reads (MOBILE and restricted) or NONE. On Wi-Fi with
	    // restrictAllNetworks true, the state stays Registering; on MOBILE it becomes
	    // RegistrationFailed with the cell-data message. The account stays enabled in both cases,
	    // so later SDK events can still change the state.
	    if (networkType == INetworkObserver.ENetworkType.MOBILE && restrictAllNetworks || networkType == INetworkObserver.ENetworkType.NONE) {
	        // wait for events from SDK but let's notify that something is wrong
	        channelState = EXmppRegistrationState.RegistrationFailed
	        if (networkType == INetworkObserver.ENetworkType.NONE) {
	            error = RegistrationChannelError(
	                ERegistrationChannel.Xmpp, -1, context.getString(R.string.tNoDataNetworkAvailable)
	            )
	        } else {
	            error = RegistrationChannelError(
	                ERegistrationChannel.Xmpp, -1,
	                context.getString(mBrandedStrings.cellDataConnectionIsNotEnabled)
	            )
	        }
	    }
		setChannelState(channelState, error, requestContext)
	}

	override fun unregisterAction(action: RegistrationAction) {
		internalState = InternalState.UnregistrationRequested

		val sdkAccount = mSdkAccount
		// With no SDK account there is nothing to disable, so the channel reports Unregistered
		// right away.
		if(sdkAccount == null){
			AccountsLog.w(TAG, "SDK account missing.")
			val newState = EXmppRegistrationState.Unregistered
			val requestContext = action.requestContext
			setChannelState(newState, null, requestContext)
			return
		}

		val newState = EXmppRegistrationState.Unregistering
		val requestContext = action.requestContext
            // The channel reports Unregistering before disable(), so status events that follow
            // find that state and internalState already set.
            setChannelState(newState, null, requestContext)
		sdkAccount.disable()
	}

	/**
	 * Only delegates to the base class; no SDK cleanup happens here.
	 */
	override fun destroyAction(action: RegistrationAction) {
		super.destroyAction(action)
	}

	/**
	 * Only StateChange.AccountStatus actions are expected here; the cast throws for any other
	 * action type.
	 */
	override fun stateChangeAction(action: RegistrationAction) {
		val statusAction = action as StateChange.AccountStatus

		val msg = statusAction.msg

		// The description comes from the SDK error code; an empty or null description means no
		// error is reported.
		val errorTxt: String? = XmppCommon.getXmppErrorDescription(context, msg.errorStatusCode)

		var error: IRegistrationChannelError?
		error = if (errorTxt.isNullOrEmpty()) {
			null
		} else {
			RegistrationChannelError(ERegistrationChannel.Xmpp, msg.errorStatusCode, errorTxt)
		}

		when (internalState) {
			// A status that arrives before any request is flagged in debug builds and leaves the
			// state unchanged.
			InternalState.None -> {
				CrashInDebug.with(
					TAG, "Got stateChangeAction while in internal state None. State: "
							+ typedState + ". Status: " + msg.accountStatus
				)
            }
			// During registration, Connected maps to Registered and Connecting to Registering;
			// Failure, Disconnected and Disconnecting all map to RegistrationFailed.
			InternalState.RegistrationRequested -> when (msg.accountStatus) {
				Xmpp.AccountStatus_Connected -> setChannelState(EXmppRegistrationState.Registered, error, statusAction.requestContext)
				Xmpp.AccountStatus_Failure, Xmpp.AccountStatus_Disconnected, Xmpp.AccountStatus_Disconnecting -> {
					// Only Disconnecting and Disconnected on an enabled account swap the SDK error for a
					// network reason; Failure keeps the error taken from the SDK event.
					if(listOf(Xmpp.AccountStatus_Disconnecting, Xmpp.AccountStatus_Disconnected).contains(msg.accountStatus) && accountData.getBool(
							EAccountSetting.Enabled)){
						// For example, Disconnected on an enabled account with no network replaces
						// the SDK error with the no-data message and code 1.
						val networkType = mNetworkModule.connectionType
						if (networkType == INetworkObserver.ENetworkType.NONE) {
							error = RegistrationChannelError(
								ERegistrationChannel.Xmpp, 1, context.getString(
										R.string.tNoDataNetworkAvailable)
							)
						}else if (networkType == INetworkObserver.ENetworkType.MOBILE) {
							val allow3gCall: Boolean = mSettings.getBool(ESetting.Allow3gCall)
							val areMobileDataAllowedForXmppAccount = accountData
								.isMobileDataAllowed(mSettings)

							// On mobile data, the cell-data message replaces the SDK error only
							// when either mobile-data permission is off; otherwise the SDK error
							// is kept.
							if (!allow3gCall || !areMobileDataAllowedForXmppAccount) {
								error = RegistrationChannelError(
									ERegistrationChannel.Xmpp, 1, context
										.getString(mBrandedStrings
											.cellDataConnectionIsNotEnabled
										))
							}
						}
					}

					setChannelState(
						EXmppRegistrationState.RegistrationFailed,
						error,
						statusAction.requestContext
					)
                }
				Xmpp.AccountStatus_Connecting -> setChannelState(
                    EXmppRegistrationState.Registering,
                    error,
                    statusAction.requestContext
                )
				else -> {
					// Any status not listed is treated as a failed registration after the debug
					// check.
					CrashInDebug.with(TAG, "Unknown status: " + msg.accountStatus)

					setChannelState(
						EXmppRegistrationState.RegistrationFailed,
						error,
						statusAction.requestContext
					)
                }
            }
			// Deleting is handled like unregistration, so a later status still settles the channel
			// state after teardown has begun.
			InternalState.UnregistrationRequested, InternalState.Deleting -> when (msg.accountStatus) {
				// A failed disconnect still ends as Unregistered, with the SDK error attached.
				Xmpp.AccountStatus_Failure -> {
					Log.w(TAG, "Failed to unregister.")
                    setChannelState(EXmppRegistrationState.Unregistered, error, statusAction.requestContext)
                }
				Xmpp.AccountStatus_Disconnected -> setChannelState(
					EXmppRegistrationState.Unregistered,
					error,
					statusAction.requestContext
				)
				// Connected or Connecting during unregistration leaves the channel in Unregistering;
				// only Failure, Disconnected, an unknown status or the timeout end it.
				Xmpp.AccountStatus_Connected, Xmpp.AccountStatus_Connecting -> {
					Log.w(TAG, "Got status: " + msg.accountStatus + ", while unregistering.")

					setChannelState(
						EXmppRegistrationState.Unregistering,
						error,
						statusAction.requestContext
					)
                }
				Xmpp.AccountStatus_Disconnecting -> setChannelState(
                    EXmppRegistrationState.Unregistering,
                    error,
                    statusAction.requestContext
                )
				else -> {
					CrashInDebug.with(TAG, "Unknown status: " + msg.accountStatus)

					setChannelState(
						EXmppRegistrationState.Unregistered,
						error,
						statusAction.requestContext
					)
                }
            }
		}
    }

	/**
	 * Throws ClassCastException if state ever holds a type other than EXmppRegistrationState.
	 */
	private val typedState: EXmppRegistrationState
 		get() = state as EXmppRegistrationState

	/**
	 * Every state change goes through here so that it is logged with both the new and the current
	 * state.
	 */
	private fun setChannelState(
		newState: EXmppRegistrationState, error: IRegistrationChannelError?,
		requestContext: RegistrationRequestContext
	) {
		AccountsLog.d(TAG, "New state: " + newState + ", current state: " + state)

		this.setState(newState, error, requestContext)
	}

	/**
	 * Stable states should never time out and are flagged in debug builds. Registering ends as
	 * RegistrationFailed and Unregistering ends as Unregistered, each with code 1 and origin
	 * StateChangeTimeout.
	 */
	override fun stateChangeTimeout() {
		when (typedState) {
			EXmppRegistrationState.Unregistered, EXmppRegistrationState.RegistrationFailed, EXmppRegistrationState.Registered -> {
				CrashInDebug.with(TAG, "Unexpected call. State: " + this.typedState)
			}
			EXmppRegistrationState.Registering -> {
				val error: IRegistrationChannelError = RegistrationChannelError(
					channel, 1,
					"Internal timeout, register is taking too long"
				)
				setChannelState(
					EXmppRegistrationState.RegistrationFailed, error,
					RegistrationRequestContext(Origin("StateChangeTimeout"))
				)
			}
			EXmppRegistrationState.Unregistering -> {
				val error: IRegistrationChannelError = RegistrationChannelError(
					channel, 1,
					"Internal timeout, un-register is taking too long"
				)
				setChannelState(
					EXmppRegistrationState.Unregistered, error,
					RegistrationRequestContext(Origin("StateChangeTimeout"))
				)
			}
		}
	}

	/**
	 * The sealed class keeps SDK-originated state changes private to this channel, typed as
	 * StateChange RegistrationActions.
	 */
	private sealed class StateChange
		(requestContext: RegistrationRequestContext) : RegistrationAction(ERegistrationAction.StateChange, requestContext) {
        class AccountStatus(
            val msg: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent,
            requestContext: RegistrationRequestContext
        ) : StateChange(requestContext)
	}

	/**
	 * None covers the time before any register, unregister or delete request; stateChangeAction
	 * treats events in that state as unexpected.
	 */
	enum class InternalState {
		None, RegistrationRequested, UnregistrationRequested, Deleting
	}

	companion object {

		private const val TAG = "XmppRegistrationChannelImpl"

		/**
		 * The global settings that registerAction and stateChangeAction read; globalSettings
		 * exposes the same set without needing an instance.
		 */
		private val GlobalSettings: Set<ESetting> = EnumSet.of(ESetting.Allow3gCall, ESetting.ImPresence)

		val globalSettings: Set<ESetting>
			get() = GlobalSettings
	}
}
