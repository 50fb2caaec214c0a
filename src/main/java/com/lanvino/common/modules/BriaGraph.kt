package com.lanvino.common.modules

import android.content.ContentResolver

import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.BriaApplication
import com.lanvino.common.R
import com.lanvino.common.airtimesharing.AccountBalanceModule
import com.lanvino.common.analytics.BackgroundVsForegroundAnalytics
import com.lanvino.common.analytics.sendMessagingAccountsAnalytics
import com.lanvino.common.analytics.TrackTelecomFrameworkIntegration
import com.lanvino.common.authentication.BiometricAuthentication
import com.lanvino.common.briaapi.WebApiController
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager
import com.lanvino.common.controller.accounts.core.mwi.Mwi
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.XmppProxyAccounts
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.callhead.CallHeadController
import com.lanvino.common.controller.calllog.CallReminders
import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.CommonNameFormatterHolder
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.contacts.local.findContactByNumber
import com.lanvino.common.controller.contacts.local.findContactByNumberAndName
import com.lanvino.common.controller.contacts.local.getContactById
import com.lanvino.common.controller.contacts.local.trackContactChanges
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventAggregator
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorListenerSide
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.gooddynamics.GoodController
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.GroupChat
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.remotestorage.RemoteSyncMessagesModule
import com.lanvino.common.controller.im.remotestorage.XmppSyncUiHelper
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.phone.CallBlockingHelper
import com.lanvino.common.controller.phone.CallControlByDeviceOrientation
import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.power.PowerCtrl
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.OwnPresenceRepository
import com.lanvino.common.controller.presence.PresenceStatusChangeEnabledProvider
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.ssm.SsmController
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.localization.LocaleChangedObservable
import com.lanvino.common.messagingandpresence.MessagingAndPresence
import com.lanvino.common.messagingandpresence.resolveIncomingMessageTypeForSipTransport
import com.lanvino.common.modules.android.AndroidSoundInfo
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BrandableCallActionReceiver
import com.lanvino.common.modules.android.LivingActivitiesTracker
import com.lanvino.common.modules.android.SmartWatchDetector
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.modules.store.GoodReviewDriver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.network.NetworkTrafficMonitor
import com.lanvino.common.notification.NotificationBriaApi
import com.lanvino.common.notification.NotificationBuddyRequest
import com.lanvino.common.notification.NotificationInCall
import com.lanvino.common.notification.NotificationPtt
import com.lanvino.common.notification.NotificationStatus
import com.lanvino.common.notification.NotificationVM
import com.lanvino.common.notification.NotificationsHandler
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.pushtotalk.PttAudioDevice
import com.lanvino.common.pushtotalk.PttCallHead
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttDebug
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.pushtotalk.PttService
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.sdkwrapper.MediaEncryption
import com.lanvino.common.sns.StrettoNotificationService
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor
import com.lanvino.common.ui.CallActivityStarter
import com.lanvino.common.ui.ConfigurationChangeNotifier
import com.lanvino.common.uiframework.activities.ActivityResolver
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.branding.BrandColors
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.helpers.BriaShortcutManager
import com.lanvino.common.uiframework.helpers.ProximityManager
import com.lanvino.common.uiframework.helpers.UiStorage
import com.lanvino.common.uiframework.lists.recycler.RecyclerToolkit
import com.lanvino.common.uiframework.presenters.PresenterManager
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.AccountsRx
import com.lanvino.common.util.Brace15128Fix
import com.lanvino.common.util.BrandedStrings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.DeviceFeatures
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.ScreenRecorderUI
import com.lanvino.common.util.Utils
import com.lanvino.common.util.device.Device
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import com.lanvino.common.util.rx.RxSettings
import com.lanvino.common.util.rx.RxSettingsOwner
import com.lanvino.common.videocall.BlockSendingOfVideoWhenScreenIsOff
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator

import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.regex.Pattern

/**
 * Most members are built on first read through singleton or lazy. Collaborators that would lead
 * back to the member being built are passed as lambdas, so they are resolved only when the lambda
 * runs. A direct argument that closes a cycle would re-enter the same lazy initializer on the same
 * thread and recurse until the stack overflows.
 */
object BriaGraph {
    private const val LOG_TAG = "BriaGraph"

    /**
     * Must be set through initialize before any member that touches the application is read; an
     * earlier read throws UninitializedPropertyAccessException.
     */
    lateinit var application: BriaApplication

    private class BriaDependency

    /**
     * Shows four ways of handing over a dependency: direct, deferred lambda, observable, and an
     * observable that may be empty. The parameters are not declared as val, so they are not kept
     * after construction.
     */
    private class BriaComponent(
            directDependency: BriaDependency,
            deferredDependency: () -> BriaDependency,
            observableDependency: Observable<BriaDependency>,
            transientObservableDependency: Observable<Optional<BriaDependency>>)

    // region A and B test
    class A {
        var shutdownCallback: (() -> Unit)? = null
        /**
         * Does nothing while shutdownCallback is null.
         */
        fun shutdown() {
            shutdownCallback?.invoke()
        }
    }
    class BDependsOnA(val a: A) {
        var shutdownCallback: (() -> Unit)? = null
        fun shutdown() {
            shutdownCallback?.invoke()
        }
    }
    val a by singleton{ A() }
    /**
     * Takes a directly, so the first read of bDependsOnA creates A first if it does not exist yet.
     */
    val bDependsOnA by singleton { BDependsOnA( a ) }
    // endregion

    val accountBalanceModule by lazy {
        // The three lambdas read accounts.prov and the two settings each time they are invoked,
        // not when the module is built.
        AccountBalanceModule(
                accounts,
                application,
                { accounts.prov },
                { settings.getString(ESetting.FeaturePaidSipCentrexBalanceUrl, "") },
                { settings.getBool(ESetting.FeatureTMClient, false) })
    }
    /**
     * Every collaborator is deferred. phoneCtrl in turn needs accounts, so resolving it here would
     * re-enter this initializer.
     */
    val accounts: IAccounts by singleton {
        Accounts(
                application,
                { accountBalanceModule },
                { callHeads },
                { phoneCtrl.enableOverriddenATGCodecsForAllSipTransportAccounts() },
                { trackTelecomFrameworkIntegration },
                { cloudServicesManager })
    }
    val accountRegistrationStateTracker by singleton {
        // Reads accounts directly, so creating the tracker also creates accounts.
        AccountRegistrationStateTracker(accounts.accountPipeObservable)
    }
    val accountsRx by singleton { AccountsRx(accounts) }
    val activityResolver by singleton { ActivityResolver() }
    val androidSoundInfo by singleton { AndroidSoundInfo(application) }
    val backgroundOrForegroundObservable by singleton {
        BackgroundOrForegroundObservable(application)
    }
    val backgroundVsForegroundAnalytics by singleton {
        BackgroundVsForegroundAnalytics {backgroundOrForegroundObservable}
    }
    val billingCtrl by singleton { BillingCtrl(application) }
    val biometricAuthentication by singleton { BiometricAuthentication(application, phoneCtrl) }
    val blockSendingOfVideoWhenScreenIsOff by singleton { BlockSendingOfVideoWhenScreenIsOff {cpcCallingSchemesPattern} }
    val brace15128Fix by singleton { Brace15128Fix(application) { phoneCtrl } }
    val brandableCallActionReceiver by singleton { BrandableCallActionReceiver() }
    val brandedStrings by singleton { BrandedStrings() }
    val branding by singleton { Branding() }
    val briaApiNotifications by singleton { NotificationBriaApi(application) { notificationsHandler }}
    val briaServerController by singleton { WebApiController() }
    val broadWorksModule by singleton {
        BroadworksModule(accounts, application, { buddies.broadworksBuddies }, { sipBuddyAccounts.allSipBuddyAccounts }, { commonNameFormatterHolder })
    }
    val buddies by singleton {
        // BriaGraph.buddyComparator is a getter. Each invocation builds a new comparator from the
        // current ContactSortOrder setting, so ordering follows later changes to that setting.
        Buddies(accounts.accountPipeObservable, { sipBuddies }, { xmppBuddies }, { broadWorksModule.contacts }, { BriaGraph.buddyComparator })
    }
    val buddyRequests by singleton { BuddyRequests(application, { xmppBuddies }, { xmppRosterEventAggregator }, { xmppVCardEventAggregator }) }
    val bwServiceMgtController by singleton { BWServiceMgtController(application) }
    val callActivityStarter by singleton { CallActivityStarter() }
    val callBlockerHelper by singleton { CallBlockingHelper(application) }
    val callControl by singleton { CallControlByDeviceOrientation(application) }
    val callHeads by singleton { CallHeadController() }
    val callLogDatabase by singleton { CallLogDatabase(application) }
    val callLogRepo by singleton { CallLogRepository(callLogDatabase) }
    /**
     * Gets its own executor. The factory calls create() on every call, and nothing here caches the
     * result.
     */
    val callReminders by singleton { CallReminders(application, singleThreadScheduledAndLoggedExecutorFactory()) }
    val chatApi by singleton {
        ChatApi(
                deviceFeatures.cropMentionsToDisplayName,
                { accounts },
                { imData.chatRepo },
                { buddies },
                { sipBuddyAccounts },
                { commonNameFormatterHolder },
                { getString(R.string.and_others) })
    }
    val cloudServicesManager by singleton {
        CloudServicesManager(
                { application },
                { proximityManager },
                { imData },
                { notificationVM },
                { messagingAndPresence },
                { findContactByNumberAndName(it, "") },
                { xmppBuddyComparator })
    }
    val collaborationController by singleton { CollaborationController() }
    val coloring by singleton { Coloring() }
    val commonNameFormatterHolder by singleton { CommonNameFormatterHolder(settings) }
    val configurationChangeNotifier by singleton {
        // A configuration change clears the cached contacts through contactsApi, which is resolved
        // only when that lambda runs.
        ConfigurationChangeNotifier({ contactsApi.invalidateCachedContacts() }, { phoneCtrl })
    }
    val contactsApi by singleton { ContactsApiImpl({ contentResolver }, { contactsDB }) }
    val contactsDB by singleton { ContactsDB() }
    val contentResolver: ContentResolver by singleton { application.contentResolver }
    /**
     * Kept private and exposed only through the publish-side and listener-side getters, so each
     * caller sees one side.
     */
    private val coordinatedEventAggregator by singleton {
        CoordinatedEventAggregator(singleThreadScheduledAndLoggedExecutorFactory(), { accountsRx }, { xmppRosterEventAggregator }, { xmppVCardEventAggregator })
    }
    val cpcCallingSchemesPattern by singleton {
        // The literal "cpc" in the template is replaced with the branded system prefix before
        // compiling. With a prefix of "xyz" the pattern is (xyz\d{2}-.+), which matches
        // "xyz07-room".
        Pattern.compile("(cpc\\d{2}-.+)".replace("cpc", getString(R.string.general_system_prefix)))
    }
    val crashlytics: ICrashlytics by singleton { application.crashlytics }
    val deviceFeatures by singleton { DeviceFeatures(application) }
    val draftInstantMessages by singleton { DraftInstantMessages() }
    val favoritesApi by singleton { FavoritesApiImpl(buddies, { contactsDB }, sipBuddyAccounts, buddyComparator) }
    val genbandContactModule by lazy {
        GenbandContactModule(application, accounts, contactsDB, sipBuddies, buddies, commonNameFormatterHolder)
    }
    /**
     * A cached pool has no thread limit. It reuses idle threads and starts new ones when all are
     * busy.
     */
    val generalPurposeExecutor: Executor by singleton { Executors.newCachedThreadPool() }
    val genericAnalyticsController by singleton { GenericAnalyticsController() }
    val goodController by singleton { GoodController() }
    val goodReviewDriver by singleton { GoodReviewDriver(application) { settings } }
    val groupChat by singleton { GroupChat(chatApi, accounts) { sipBuddyAccounts } }
    val guiVisibilityStore by singleton { GuiVisibilityStore() }
    /**
     * accounts and isComposingSource are resolved immediately. Creating imData therefore also
     * creates isComposingSource, its executor and the name formatter holder.
     */
    val imData by singleton {
        ImData(
                accounts,
                isComposingSource,
                { getString(R.string.and_others) }
        )
    }
    val imExecutorService by singleton { singleThreadScheduledAndLoggedExecutorFactory() }
    val imListAdapterMentionsHelper by singleton {
        // The theme resource id is read once, when the helper is created.
        ImListAdapterMentionsHelper({ application }, application.getThemeResId(), { deviceFeatures })
    }
    val ldapModule by lazy {
        LdapModule(application, accounts, contactsDB, commonNameFormatterHolder, settings)
    }
    val licenseController by singleton { LicenseController(accounts, callHeads, phoneCtrl) }
    val livingActivitiesTracker by singleton { LivingActivitiesTracker(buddies, xmppBuddies, licenseController, accounts, { settings }, billingCtrl) }
    val localeChangedObservable by singleton { LocaleChangedObservable() }
    /**
     * The key is read from settings on each invocation of the lambda, not captured at creation.
     */
    val mediaEncryption by singleton { MediaEncryption { settings.getString(ESetting.MediaEncryptionKey, "") } }
    val messagingAndPresence by singleton {
        MessagingAndPresence(
                accounts,
                xmppBuddies,
                { mwi },
                { imData },
                { groupChat },
                { xmppRosterEventAggregator },
                notificationBuddyRequests::showFlagXmppConferencingNotification)
    }
    val mwi by singleton {
        Mwi(application, sipBuddies, accounts, { trackTelecomFrameworkIntegration }, {phoneCtrl})
    }
    val networkModule by singleton { NetworkModule(application, { notificationsHandler }, { livingActivitiesTracker }, { pttService }) }
    val networkTrafficMonitor by singleton { NetworkTrafficMonitor(application) }
    val notificationBuddyRequests by singleton {
        NotificationBuddyRequest(
                { application },
                { buddies },
                { accounts },
                { notificationsHandler },
                { commonNameFormatterHolder })
    }
    val notificationManager by singleton { NotificationManagerCompat.from(application) }
    val notificationPtt by singleton {
        NotificationPtt(
                application,
                { notificationVM },
                { notificationsHandler },
                { pttChannels },
                { pttConversations },
                { xmppBuddyNameFormatter.blockingFirst() })
    }
    val notificationStatus by singleton { NotificationStatus(application) {notificationVM} }
    val notificationVM by singleton { NotificationVM(application) { notificationsHandler } }
    val notificationsHandler by singleton { NotificationsHandler(application, { accounts }, { pttConversations }) }
    val onboardingModule by singleton { OnboardingModule(application) }
    val orion by singleton { Orion() }
    val ownPresenceManager by singleton {
        OwnPresenceManager(
                { application },
                { accounts },
                { messagingAndPresence },
                { ownPresenceRepository },
                { settings },
                { genericAnalyticsController })
    }
    val ownPresenceRepository by singleton { OwnPresenceRepository { accounts } }
    val permissionChecker by singleton { PermissionChecker(application) }
    val permissionsObservable by singleton {
        PermissionsObservable({ accounts }, { sipBuddies }, { accountRegistrationStateTracker }, { permissionChecker })
    }
    val phoneCtrl by singleton {
        PhoneController(
                { application },
                { videoController },
                { blockSendingOfVideoWhenScreenIsOff },
                { settings },
                { accounts },
                { imData },
                { callHeads },
                { mwi },
                { callBlockerHelper },
                { messagingAndPresence })
    }
    /**
     * Reading this creates phoneCtrl if it does not exist yet.
     */
    val phoneCtrlObservable: IObservable<IPhoneCtrlObserver> by singleton { phoneCtrl.observable }

    val phoneNumberUtils by singleton { PhoneNumberUtils() }
    val powerCtrl by singleton { PowerCtrl() }
    val presenceStatusChangeEnabledProvider by singleton {
        PresenceStatusChangeEnabledProvider{ settings.getBool(ESetting.EnablePresence, false) }
    }
    val presenceStatuses by singleton {
        PresenceStatuses(application, presenceStatusChangeEnabledProvider, settings)
    }
    val presenterManager by singleton { PresenterManager() }
    val provisioning: IProvisioning by singleton { Provisioning(application) }
    val proximityManager by singleton { ProximityManager() }
    val pttAudioDevice by singleton { PttAudioDevice({ pttService }, { callHeads }) }
    val pttCallHead by singleton {
        PttCallHead(
                application,
                { callHeads },
                { pttChannels },
                { pttConversations },
                { xmppBuddyNameFormatter.blockingFirst() },
                { deviceFeatures })
    }
    val pttCallLog by singleton { PttCallLog({ pttService }, { xmppBuddyComparator }) }
    val pttChannels by singleton { PttChannels(accounts, { pttService }, { livingActivitiesTracker }) }
    val pttConversations by singleton { PttConversations { pttService } }
    val pttDebug by singleton { PttDebug { pttService } }
    val pttMute by singleton { PttMute { pttService } }
    val pttService by singleton { PttService({ accounts }, { xmppBuddyComparator }) }
    val pushToTalk by singleton { PushToTalk() }
    val recyclerToolkit by singleton { RecyclerToolkit() }
    val remoteCallLogStorage by singleton {
        CallLogRemoteStorage(
                { callLogRepo },
                { callHeads },
                { notificationsHandler },
                { getContactById(it) })
    }
    val remoteDebugController by singleton {
        RemoteDebugController(
                accounts,
                { settings })
    }
    val remoteSyncMessagesModule by singleton {
        RemoteSyncMessagesModule(
                { settings },
                { accounts },
                { imData },
                { notificationsHandler },
                { contactsDB },
                { sipBuddies },
                { imListAdapterMentionsHelper.xmppImMentionsFormatter },
                xmppSyncUiHelper)
    }
    val rxSettings by singleton { RxSettings() }
    val rxSettingsOwner by singleton { RxSettingsOwner(rxSettings, settings, branding) }
    val screenRecorderUI by singleton { ScreenRecorderUI(application) }
    val settings by singleton { Settings(application) }
    val shortcutManager by singleton { BriaShortcutManager(application, accounts, { settings }, { branding }) }
    val singleTouchToCallHelper by singleton { SingleTouchToCallHelper() }
    val sipBuddies by singleton { SipBuddies() }
    val sipBuddyAccounts by singleton {
        // accountsRx.sipAccounts is read directly, so accountsRx and accounts are created first;
        // sipBuddies stays deferred.
        SipBuddyAccounts(accountsRx.sipAccounts) {sipBuddies}
    }
    val sipBuddyPresenceController by singleton { SipBuddyPresenceController { sipBuddyAccounts } }
    val smartWatchDetector by singleton { SmartWatchDetector(application, { videoController }) }
    val ssmController by singleton { SsmController() }
    val strettoNotificationService by singleton { StrettoNotificationService(application) }
    val systemServices by singleton { SystemServices(application) }
    val teams by singleton { TeamsModule() }
    val toaster by singleton { Toaster() }
    val trackTelecomFrameworkIntegration by singleton { TrackTelecomFrameworkIntegration(application) }
    val uiStorage by singleton { UiStorage() }
    val videoController by singleton {
        VideoController(
                application,
                accounts,
                { phoneCtrl },
                { permissionChecker },
                { phoneCtrlObservable },
                { smartWatchDetector })
    }
    val xmppBuddies by singleton {
        XmppBuddies({ xmppRosterEventAggregator }, { xmppVCardEventAggregator }, { buddyComparator }, { contactsApi })
    }
    val xmppBuddyNameFormatterHolder by singleton {
        // Receives the sort order observable itself, so later sort order changes reach the holder.
        XmppBuddyNameFormatterHolder(commonNameFormatterHolder.contactsSortBy)
    }
    val xmppProxyAccounts by singleton { XmppProxyAccounts() }
    val xmppRosterEventAggregator by singleton {
        XmppRosterEventAggregator({ accountRegistrationStateTracker }, { notificationBuddyRequests })
    }
    val xmppSyncUiHelper by singleton { XmppSyncUiHelper({ application }, { notificationsHandler }, { messagingAndPresence }, { imData }) }
    val xmppVCardEventAggregator by singleton { XmppVCardEventAggregator() }

    val isComposingSource by singleton {
        // Passes the formatter observable without blocking. The executor is new, and
        // messagingAndPresence is deferred.
        IsComposingSource(xmppBuddyNameFormatter, singleThreadScheduledAndLoggedExecutorFactory()) { messagingAndPresence }
    }

    // Lazily created instance whose creation time is recorded for the init stats dump
    private fun <T : Any> singleton(initializer: () -> T): Lazy<T> =
        lazy { recordExecutionTime(initializer) }

    // Shutdown callbacks, run last registered first
    private val stack: Deque<() -> Unit> = ArrayDeque()

    /**
     * Returns the receiver so registration can be chained at the end of an initializer. The stack
     * keeps a reference to the instance until shutdown pops its callback.
     */
    internal fun <T> T.registerForShutdown(callback: T.() -> Unit): T {
        val noArgCallback = { callback(this) }
        stack.push(noArgCallback)

        return this
    }

    /**
     * Callbacks run in reverse registration order. An exception in one is handed to CrashInDebug
     * and the rest still run. Each callback is popped before it runs, so a second shutdown finds
     * an empty stack. A callback registered during shutdown is run in the same loop.
     */
    fun shutdown() {
        while (stack.isNotEmpty()) {
            val unregisterFun = stack.pop()

            do {
                try {
                    unregisterFun()
                } catch (t: Throwable) {
                    CrashInDebug.with(LOG_TAG, t)
                }
            } while (false)
        }
    }

    /**
     * Must run before any member is read. Members already created keep the application they were
     * built with.
     */
    fun initialize(application: BriaApplication) {
        this.application = application
    }

    fun getNotificationInCall(): NotificationInCall = notificationsHandler.notificationInCall

    fun getContactById(contactId: String?): Contact? = getContactById(application, permissionChecker, contactsDB, contactId)

    fun trackContactChanges(contactId: String?): Observable<Contact> =
            trackContactChanges(application, permissionChecker, contactsDB, contactId)

    /**
     * Arguments are evaluated left to right, so the first call creates sipBuddies, xmppBuddies,
     * settings, ldapModule, accounts and genbandContactModule if they are missing.
     */
    fun findContactByNumber(number: String?): Contact? = findContactByNumber(application, permissionChecker, contactsDB, sipBuddies, xmppBuddies.allBuddies, settings, ldapModule, accounts, genbandContactModule, number)

    fun findContactByNumberAndName(number: String?, displayName: String?): Contact? = findContactByNumberAndName(application, permissionChecker, contactsDB, sipBuddies, xmppBuddies.allBuddies, settings, ldapModule, accounts, genbandContactModule, number, displayName)

    fun singleThreadScheduledAndLoggedExecutorFactory(): SingleThreadScheduledAndLoggedExecutor =
            SingleThreadScheduledAndLoggedExecutor.create()

    /**
     * The cast throws ClassCastException if the aggregator does not implement this side.
     */
    fun getCoordinatedEventAggregatorPublishSide(): ICoordinatedEventAggregatorPublishSide =
            coordinatedEventAggregator as ICoordinatedEventAggregatorPublishSide

    fun getCoordinatedEventAggregatorListenerSide(): ICoordinatedEventAggregatorListenerSide =
            coordinatedEventAggregator as ICoordinatedEventAggregatorListenerSide

    /**
     * A new comparator is built on every read, using the sort order stored at that moment.
     */
    val buddyComparator: BuddyComparator get() = BuddyComparator(ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)))

    fun getCHAT_REPO(): ChatRepoImpl = imData.chatRepo

    fun getChatRoomApi(): ChatRoomApiImpl = chatApi.chatRoomApi

    fun sendMessagingAccountsAnalytics() {
        sendMessagingAccountsAnalytics(accounts)
    }

    fun getDevice(): Device = Utils.getDevice(application)

    fun getQueryFilter(): Observable<QueryFilter> = rxSettings.colorBrandTint.map { tint -> QueryFilter(tint) }

    /**
     * Each read builds a new chain. combineLatest emits only after both sources have emitted once,
     * then again on every change to either.
     */
    val xmppBuddyNameFormatter: Observable<XmppBuddyNameFormatter>
        get() = Observables.combineLatest(commonNameFormatterHolder.contactNamesArrangement, commonNameFormatterHolder.contactsSortBy)
                .map { (arrangement, sortBy) -> XmppBuddyNameFormatter(arrangement, sortBy) }

    // Builds a formatter from the current arrangement and sort order, blocking until both are known
    fun createXmppBuddyNameFormatter() = XmppBuddyNameFormatter( commonNameFormatterHolder.contactNamesArrangement.blockingFirst() , commonNameFormatterHolder.contactsSortBy.blockingFirst() )

    /**
     * Emits a new comparator whenever the name formatter changes.
     */
    val xmppBuddyComparator: Observable<XmppBuddyComparator> get() = xmppBuddyNameFormatter.map { formatter -> XmppBuddyComparator(formatter) }

    val contactNameFormatter: Observable<ContactNameFormatter> get() = Observables.combineLatest(commonNameFormatterHolder.contactNamesArrangement, commonNameFormatterHolder.contactsSortBy).map { (arrangement, sortBy) -> ContactNameFormatter(arrangement, sortBy) }

    val sipBuddyNameFormatter: Observable<SipBuddyNameFormatter>
        get() = contactNameFormatter.map { formatter -> SipBuddyNameFormatter(formatter) }

    /**
     * Needs initialize to have run.
     */
    fun getString(stringRes: Int): String = application.getString(stringRes)

    /**
     * A new instance is built on every call.
     */
    fun brandColors() = BrandColors(settings)

    fun resolveIncomingMessageTypeForSipTransport(resolvedAccount: Account, incomingMsgType: String, incomingNonStandardHeaders: List<com.counterpath.sdk.pb.Account.SipHeader>): ChatType = resolveIncomingMessageTypeForSipTransport(messagingAndPresence, settings, resolvedAccount, incomingMsgType, incomingNonStandardHeaders)

    // Creation times of singletons, grouped by the name of the creating thread
    private val timeRecordsByThread = CopyOnWriteArrayList<Pair<String, CopyOnWriteArrayList<TimeRecord>>>()

    /**
     * The record is added before the initializer runs. A singleton created inside another one's
     * initializer therefore appears after its parent, in order of creation start. Only the current
     * thread adds an entry under its own name.
     */
    private fun addTimeRecord(): TimeRecord {
        val threadName = Thread.currentThread().name
        val (_, instanceList) =
                timeRecordsByThread.firstOrNull { (name, _) ->
                    name == threadName
                } ?: run {
                    Pair(threadName, CopyOnWriteArrayList<TimeRecord>()).also {
                        timeRecordsByThread.add(it)
                    }
                }

        return TimeRecord(
                className = "",
                millisSpent = 0L).also {
            instanceList.add(it)
        }
    }

    /**
     * The measured span includes any singletons created inside the initializer. If A spends 5 ms
     * itself and builds B, which takes 20 ms, A records 25 ms and B records 20 ms. If the
     * initializer throws, the record stays with an empty class name and 0 ms, and lazy retries on
     * the next read, adding another record.
     */
    internal fun <T: Any> recordExecutionTime(initializer: () -> T): T =
            addTimeRecord().let { timeRecord ->
                val spanStart = System.currentTimeMillis()
                initializer().also { singleton ->
                    val classNameSimple = singleton::class.java.simpleName
                    timeRecord.className = classNameSimple
                    timeRecord.millisSpent = System.currentTimeMillis() - spanStart
                }
            }

    /**
     * The fields are mutable because they are filled only after the instance exists.
     */
    private data class TimeRecord (var className: String = "", var millisSpent: Long = 0L)

    internal fun dumpInstrumentationToLog() {
        val combinedRecords = timeRecordsByThread.flatMap { (_, recordsPerThread) ->
            recordsPerThread }
        /**
         * An empty record list gives 0, which leaves resolution at 1.0 and prints only the
         * headers.
         */
        val maxMilliSeconds = combinedRecords
                .map { timeRecord -> timeRecord.millisSpent } .max() ?: 0L
        // bars are scaled so that the longest one is at most 140 characters
        val resolution = (if (maxMilliSeconds < 140) 1.0 else 140.0 / maxMilliSeconds)
        /**
         * If the longest record is 700 ms, resolution is 0.2 and a 350 ms record gets a bar of 70
         * blocks. Under 140 ms, each millisecond gets one block.
         */
        val buf = StringBuilder().apply {
            appendln()
            append("Dumping init stats").appendln().appendln()

            // Names longer than 27 characters are not cut, so the columns after them shift right.
            val classNameColumnFormatter = { name: String -> name.padEnd(27, ' ') }
            val milisecondsColumnFormatter = { ms: String -> ms.padStart(7, ' ') }
            // The length is truncated toward zero, so a record shorter than one block's worth of
            // time shows no bar.
            val barFormatter = { ms: Long -> "\u2588".repeat((ms.toDouble() * resolution).toInt()) }

            appendln()
            append(classNameColumnFormatter("class name"))
            append(milisecondsColumnFormatter("ms"))
            appendln()

            // Threads appear in the order their first record was added, each followed by its
            // records in creation order.
            timeRecordsByThread.forEach { (threadName, recordsPerThread) ->
                append(threadName); appendln()
                recordsPerThread.forEach { timeRecord ->
                    append(classNameColumnFormatter(timeRecord.className))
                    append(milisecondsColumnFormatter(timeRecord.millisSpent.toString()))
                    append(barFormatter(timeRecord.millisSpent))
                    appendln()
                }
                appendln()
            }
        }.toString()
        Log.d(LOG_TAG, buf)
    }
}
