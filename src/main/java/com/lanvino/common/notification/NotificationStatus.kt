/*
 * Keeps one ongoing status-bar notification that summarises account registration and push state,
 * and uses it to hold the controllers service in the foreground. Settings, network, account-list,
 * channel-state and locale events all lead to updateAccountNotification. That method counts
 * accounts by category, picks an icon, text, tap action and priority, and hands the built
 * notification to startForeground. The last known network type is kept in a field that the network
 * observer updates and every rebuild reads. The companion creates the notification channel and can
 * post a placeholder notification before any instance exists.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.INetworkObserver.EMobileType
import com.lanvino.common.network.INetworkObserver.ENetworkType
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.ControllersService
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * The getString lambda is used only to name the channel at construction, while notification texts
 * are resolved through mAppContext, so a locale change picks up new wording on the next rebuild.
 */
class NotificationStatus(private val mAppContext: Context,
    private val getString: (Int) -> String,
    private val localeChangedObservable: Observable<GenericSignal>,
    private val settings: Settings,
    private val notificationManager: NotificationManagerCompat,
    private val accounts: IAccounts,
    private val networkModule: NetworkModule) {

    private val TAG = "NotificationStatus"

    /**
     * This initialiser and the first init block both read connectionType, and the init read wins.
     * After that, only the network observer changes the value.
     */
    private var mNetworkType: ENetworkType = networkModule.connectionType
    /**
     * Any change to the account list rebuilds the notification with the cached network type, not a
     * freshly queried one.
     */
    private val accountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(changes: AccountsChangeInfo) {
            Log.d(TAG, "onAccountsChanged changes: $changes, network: $mNetworkType")
            updateAccountNotification(mNetworkType)
        }
    }
    private val accountsStateObserver = object : IAccountsStateObserver {
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {

            // Channel updates for an account still in Registering state are ignored, so
            // intermediate updates during registration do not rebuild the notification.
            if (account.state !== ERegistrationState.Registering) {
                Log.d(TAG, "onChannelStateChanged account: $account , channel: $channel , state: $state, network: $mNetworkType")
                updateAccountNotification(mNetworkType)
            }
        }

        // A registration state change on its own triggers no rebuild; refreshes come through
        // channel-state and account-list callbacks.
        override fun onStateChanged(account: Account, state: ERegistrationState) {

        }
    }

    /**
     * Read once here and afterwards only by the settings observer; while false,
     * updateAccountNotification returns without posting anything.
     */
    private var mNotificationsStatusEnabled = settings.getBool(ESetting.NotificationsStatusEnabled)

    /**
     * Kotlin runs property initialisers and init blocks in source order, so the channel exists
     * before the observers below are created or any notification is built.
     */
    init {
        mNetworkType = networkModule.connectionType
        createChannel(getString, notificationManager)
    }

    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            // Changes to other settings are ignored even if delivered, since only this key matters
            // here.
            if (changedSettings.contains(ESetting.NotificationsStatusEnabled)) {
                mNotificationsStatusEnabled = settings.getBool(ESetting.NotificationsStatusEnabled)
                if (mNotificationsStatusEnabled) {
                    Log.d(TAG, "onSettingsChanged network: $mNetworkType")
                    updateAccountNotification(mNetworkType)
                } else {
                    // Removes the notification. Because the flag is now false, later events return
                    // early, so the notification stays gone until the setting is turned back on.
                    ControllersService.get()?.stopForeground(true)
                }
            }
        }
    }

    private val mNetworkObserver = object : INetworkObserver {
        override fun onNetworkConnected(conType: ENetworkType, cellType: EMobileType) {
            Log.d(TAG, "onNetworkConnected conType: $conType, cellType: $cellType")
            // Only the connection type is kept; the cellular subtype is logged and dropped.
            mNetworkType = conType
            updateAccountNotification(mNetworkType)
        }

        override fun onNetworkDisconnected() {
            Log.d(TAG, "onNetworkDisconnected update status notif.")
            // NONE is the value the single-push branch checks in order to append the
            // no-data-network text and switch to the not-registered icon.
            mNetworkType = ENetworkType.NONE
            updateAccountNotification(mNetworkType)
        }
    }

    /**
     * Assigned in the init block below and released in destroy.
     */
    private val localeChangedDisposable: Disposable

    /**
     * This block must stay after the observer properties: because initialisers run in source
     * order, placing it earlier would attach observers that are not yet initialised.
     */
    init {
        settings.attachWeakObserver(mSettingsObserver, setOf(ESetting.NotificationsStatusEnabled))
        networkModule.attachWeakObserver(mNetworkObserver)
        accounts.attachChangeObserver(accountsChangeObserver)
        accounts.attachStateObserver(accountsStateObserver)

        // A locale change rebuilds the notification so its strings are resolved again; stream
        // errors are reported through CrashInDebug instead of being thrown.
        localeChangedDisposable = localeChangedObservable.subscribe(
            { setupNotification() },
            { e -> CrashInDebug.with(TAG, e) }
        )
    }

    /**
     * Public entry for forcing a rebuild from outside, using the cached network type.
     */
    fun setupNotification() {
        updateAccountNotification(mNetworkType)
    }

    /**
     * Stops foreground first and removes the notification. It then detaches the account observers,
     * the network observer and the locale subscription.
     */
    fun destroy() {
        ControllersService.get()?.stopForeground(true)
        accounts.detachChangeObserver(accountsChangeObserver)
        accounts.detachStateObserver(accountsStateObserver)
        networkModule.detachObserver(mNetworkObserver)
        localeChangedDisposable.dispose()
    }

    /**
     * Builds the status notification from scratch on every call: it classifies each account,
     * chooses one of several text/icon combinations, then starts or refreshes the foreground
     * service. The networkType parameter only affects the Wi-Fi-only failure text and the
     * single-push no-network suffix.
     */
    private fun updateAccountNotification(networkType: ENetworkType) {
        if (!mNotificationsStatusEnabled) {
            return
        }
        Log.d(TAG, "Account registration status changed, network type: $networkType")
        val statusName: String = mAppContext.getString(R.string.tStatusBarNotification)
        var text: String? = null
        var action: String? = null
        var icon = 0
        var showHeadsUp = 0

        val primaryAccount = accounts.primaryAccount

        val activeSipAccounts: List<Account> = accounts.accounts
        val totalAccounts = activeSipAccounts.size
        var mActiveAccountsCount = 0
        var mActivePushAccountsCount = 0
        var mFailedPushAccountsCount = 0
        // The else-if chain counts each account at most once, in priority order: active SIP or
        // XMPP, then active push or tunnel-enabled, then failed push. For example, with one active
        // SIP, one active push, one failed push and one inactive account, the counts are 1, 1 and
        // 1, out of a total of 4.
        for (account in accounts.accounts) {
            if (AccountsFilter.ACTIVE_SIP.pass(account) || AccountsFilter.ACTIVE_XMPP.pass(account)) {
                mActiveAccountsCount++
            } else if (AccountsFilter.SIP_ACTIVE_PUSH.pass(account) || account.isStrettoTunnelAccountEnabled) {
                mActivePushAccountsCount++
            } else if (AccountsFilter.SIP_FAILED_PUSH.pass(account)) {
                mFailedPushAccountsCount++
            }
        }

        // Anything not counted as active makes this true, including push-only, failed and inactive
        // accounts. In the example above, 1 < 4 gives true.
        val isPartial = mActiveAccountsCount < totalAccounts

        // 'gocUnknownState' is true when no XMPP account is active and at least one XMPP account failed to register.
        val accountsXMPP = accounts.getAccounts(AccountsFilter.ACTIVE_XMPP)
        // With no XMPP accounts at all, any() is false, so the flag stays false.
        val gocUnknownState = accountsXMPP.size == 0 &&
                accounts.getAccounts(AccountsFilter.XMPP).any {
                    it.state == ERegistrationState.RegistrationFailed
                }

        if (mActiveAccountsCount == 0) { // No Active SIP or XMPP Accounts
            // && binds tighter than ||, so this reads: push feature off, or neither active nor
            // failed push accounts exist. When the push feature is off, push counts are ignored
            // entirely.
            if (!settings.getBool(ESetting.FeaturePush) ||
                mActivePushAccountsCount <= 0 && mFailedPushAccountsCount <= 0
            ) {
                // Push Accounts are never Shown When Push Settings Are Off
                icon = R.drawable.ic_stat_notify_notregistered
                action = "INTENT_ACTION_SHOW_ACCOUNTS"
                // Grouped as (primary exists and failed) or gocUnknownState. An unknown XMPP state
                // therefore reports a failure even when there is no primary account.
                if (primaryAccount != null && primaryAccount.getState() === ERegistrationState.RegistrationFailed || gocUnknownState) {
                    text = mAppContext.getString(R.string.tAccountRegistrationFailed)
                    showHeadsUp = NotificationCompat.PRIORITY_HIGH

                    if (settings.getBool(ESetting.FeatureWifiOnlyRegistration)) {
                        // With Wi-Fi only registration, a failure while off Wi-Fi is shown as a Wi-Fi problem
                        Log.d(TAG, "updateAccountNotification1 FeatureWifiOnlyRegistration eNetworkType: $networkType")
                        // Any type other than WIFI, including NONE, replaces the failure text with
                        // the Wi-Fi hint.
                        if (networkType != ENetworkType.WIFI) {
                            text = mAppContext.getString(R.string.tCheckYourWiFi)
                        }
                    }
                } else {
                    text = mAppContext.getString(R.string.tLoggedOut)
                    showHeadsUp = NotificationCompat.PRIORITY_HIGH
                }
            } else {
                // The else of the check above is reached only when push is enabled and at least
                // one active or failed push account exists.
                if (mActivePushAccountsCount == 1) { // Single Active Push Account
                    icon = R.drawable.ic_stat_notify_push
                    showHeadsUp = NotificationCompat.PRIORITY_HIGH
                    if (mFailedPushAccountsCount > 0) {
                        action = "INTENT_ACTION_SHOW_ACCOUNTS"
                        text = mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed)
                        // The string is a format pattern taking active then failed push counts.
                        // For example, 1 active and 2 failed gives format(text, 1, 2).
                        text = String.format(text, mActivePushAccountsCount, mFailedPushAccountsCount)
                    } else {
                        text = mAppContext.getString(R.string.tSingleLoggedInPush)
                    }
                    Log.d(TAG, "updateAccountNotification1 eNetworkType: $networkType")
                    // Only this branch reacts to a missing network: it overrides the push icon and
                    // appends a suffix to whichever text was chosen.
                    if (networkType == ENetworkType.NONE) {
                        icon = R.drawable.ic_stat_notify_notregistered
                        text += " - " + mAppContext.getString(R.string.tNoDataNetworkAvailable)
                    }
                } else { // No or Multiple Active Push Accounts
                    // Zero active push accounts can reach here only with at least one failed push
                    // account, because of the outer condition. The active-only branch below is
                    // therefore reached only with two or more active push accounts.
                    showHeadsUp = NotificationCompat.PRIORITY_HIGH
                    icon = R.drawable.ic_stat_notify_push
                    if (mFailedPushAccountsCount > 0) { //Failed Push Accounts
                        action = "INTENT_ACTION_SHOW_ACCOUNTS"
                        icon = R.drawable.ic_stat_notify_notregistered
                        if (mActivePushAccountsCount > 0) { //Active Push Accounts
                            text = mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed)
                            text = String.format(text, mActivePushAccountsCount, mFailedPushAccountsCount)
                        } else {
                            if (mFailedPushAccountsCount == 1) {
                                text = mAppContext.getString(R.string.tSinglePushFailed)
                            } else {
                                text = mAppContext.getString(R.string.tMultiplePushFailed)
                                // For example, 3 failed push accounts and none active gives
                                // format(text, 3).
                                text = String.format(text, mFailedPushAccountsCount)
                            }
                        }
                    } else { //Active Push Accounts Only
                        text = mAppContext.getString(R.string.tMultipleLoggedInPush)
                        text = String.format(text, mActivePushAccountsCount)
                    }
                }
            }
        } else if (primaryAccount != null
            && (primaryAccount.getState() === ERegistrationState.Unregistered
                    || primaryAccount.getState() === ERegistrationState.RegistrationFailed) && isPartial
        ) {
            // Reached when at least one account is active, the primary account is unregistered or
            // failed, and at least one account is not active. It keeps the registered icon but
            // points the tap at the accounts screen.
            icon = R.drawable.ic_stat_notify_registered
            showHeadsUp = NotificationCompat.PRIORITY_HIGH
            text = mAppContext.getString(R.string.tPartialLoggedIn)
            action = "INTENT_ACTION_SHOW_ACCOUNTS"
        } else {
            // This branch and the one for more than one active account differ only in the last
            // case (single versus multiple logged-in text). Both pass the active count as the
            // first format argument.
            if (mActiveAccountsCount == 1) { // Single Registered Account With/Without Push
                if (mActivePushAccountsCount > 0) {
                    icon = R.drawable.ic_stat_notify_push
                    if (mFailedPushAccountsCount > 0) {
                        text = mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed)
                        // For example, 1 active, 2 push and 1 failed gives format(text, 1, 2, 1).
                        text = String.format(text, mActiveAccountsCount, mActivePushAccountsCount, mFailedPushAccountsCount)
                        action = "INTENT_ACTION_SHOW_ACCOUNTS"
                    } else {
                        text = mAppContext.getString(R.string.tMultipleLoggedInWithPush)
                        text = String.format(text, mActiveAccountsCount, mActivePushAccountsCount)
                    }
                } else {
                    icon = R.drawable.ic_stat_notify_registered
                    if (mFailedPushAccountsCount > 0) {
                        text = mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed)
                        text = String.format(text, mActiveAccountsCount, mFailedPushAccountsCount)
                        action = "INTENT_ACTION_SHOW_ACCOUNTS"
                    } else {
                        text = mAppContext.getString(R.string.tSingleLoggedIn)
                    }
                }
            } else if (mActiveAccountsCount > 1) { // Multiple Registered SIP and/or XMPP Accounts
                // Same push and failed sub-cases as the single-account branch, with the larger
                // active count passed into the same format strings.
                if (mActivePushAccountsCount > 0) {
                    icon = R.drawable.ic_stat_notify_push
                    if (mFailedPushAccountsCount > 0) {
                        text = mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed)
                        text = String.format(text, mActiveAccountsCount, mActivePushAccountsCount, mFailedPushAccountsCount)
                        action = "INTENT_ACTION_SHOW_ACCOUNTS"
                    } else {
                        text = mAppContext.getString(R.string.tMultipleLoggedInWithPush)
                        text = String.format(text, mActiveAccountsCount, mActivePushAccountsCount)
                    }
                } else {
                    icon = R.drawable.ic_stat_notify_registered
                    if (mFailedPushAccountsCount > 0) {
                        text = mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed)
                        text = String.format(text, mActiveAccountsCount, mFailedPushAccountsCount)
                        action = "INTENT_ACTION_SHOW_ACCOUNTS"
                    } else {
                        text = mAppContext.getString(R.string.tMultipleLoggedIn)
                        text = String.format(text, mActiveAccountsCount)
                    }
                }
            }
            // Every sub-case of this final branch ends with high priority, as do all the branches
            // above.
            showHeadsUp = NotificationCompat.PRIORITY_HIGH
        }

        // The timestamp is the rebuild time, so it moves forward on every status change.
        val `when` = System.currentTimeMillis()

        val notificationBuilder = NotificationCompat.Builder(mAppContext, channelId)
        val mIntent = Intent(mAppContext, ModuleClassFinder.instance.mainActivityClass)
        // When no branch set an action, it stays null and the activity is opened with no action.
        mIntent.setAction(action)

        Log.d(TAG, "updateAccountNotification text: $text")
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and refreshes
        // its extras. Android 12 and later require an explicit mutability flag such as
        // FLAG_IMMUTABLE.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(mAppContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        notificationBuilder.setSmallIcon(icon)
        notificationBuilder.setWhen(`when`)
        notificationBuilder.setContentTitle(statusName)
        notificationBuilder.setContentText(text)
        // Priority affects only devices below API 26; on newer devices the low-importance channel
        // governs how the notification appears.
        notificationBuilder.setPriority(showHeadsUp)
        // Ongoing, so the user cannot swipe away the foreground service's notification.
        notificationBuilder.setOngoing(true)
        notificationBuilder.setCategory("status")

        Log.d(TAG, "Starting service in foreground.")
        try {
            val notification = notificationBuilder.build()

            val service = ControllersService.get()
            // Without a running service the built notification is discarded; the next event that
            // triggers a rebuild tries again.
            if (service == null) {
                Log.e(TAG, "No service.")
                return
            }
            // Calling startForeground again with the same id replaces the notification already
            // shown, which is how status updates are applied.
            service.startForeground(notificationId, notification)
            Log.d(TAG, "Started service in foreground.")
            NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.Ongoing, notificationId)
        } catch (e: Exception) {
            // Any failure in building or posting is reported through CrashInDebug and does not
            // propagate to the observer that triggered the rebuild.
            CrashInDebug.with(TAG, e)
        }
    }

    companion object {
        /**
         * Notification channels exist only from API 26 onwards. Creating an existing channel id
         * again does not change its importance but refreshes its name and description, so calling
         * this on every construction is harmless.
         */
        fun createChannel(getString: (Int) -> String, notificationManager: NotificationManagerCompat) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = getString(R.string.tNotificationChannelConnectivityTitle)
                val description = getString(R.string.tNotificationChannelConnectivityDescription)
                // Low importance means no sound or heads-up on API 26 and later, whatever priority
                // the builder sets.
                val importance = NotificationManager.IMPORTANCE_LOW
                val channel = NotificationChannel(channelId, name, importance)
                channel.description = description
                channel.setShowBadge(false)
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Posts a placeholder "starting" notification under the same id and channel, so the first
         * updateAccountNotification replaces it in place. FLAG_CANCEL_CURRENT discards any earlier
         * matching PendingIntent before creating a new one.
         */
        fun createTemporaryStatus(service: ControllersService) {
            val getString: (Int) -> String = service::getString
            val context = service as Context
            val notificationManager = NotificationManagerCompat.from(context)

            createChannel(getString, notificationManager)

            val notificationBuilder = NotificationCompat.Builder(context, channelId)
            notificationBuilder.setContentIntent(
                PendingIntent.getActivity(context, 0, Intent(context, ModuleClassFinder.instance.mainActivityClass), PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_notregistered)
            notificationBuilder.setWhen(System.currentTimeMillis())
            notificationBuilder.setContentTitle(service.getString(R.string.tStatusBarNotification))
            notificationBuilder.setContentText(service.getString(R.string.tStartingApplication))
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
            notificationBuilder.setOngoing(true)
            notificationBuilder.setCategory("status")

            Log.d("NotificationStatus", "Starting service in foreground.")
            try {
                val notification = notificationBuilder.build()

                service.startForeground(notificationId, notification)
                Log.d("NotificationStatus", "Started service in foreground.")
                NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.Ongoing, notificationId)
            } catch (e: Exception) {
                CrashInDebug.with("NotificationStatus", e)
            }
        }
    }

}

/**
 * Top-level values shared by the class and its companion, so the placeholder and the live status
 * use the same notification id and channel.
 */
val notificationId = NotificationId.STATUS
val channelId = NotificationId.CHANNEL_CONNECTIVITY
