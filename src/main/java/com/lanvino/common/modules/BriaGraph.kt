/*
 * Holds the application's object graph in one place: each member is created on its first read
 * through singleton, which also times that creation. Members that own resources push a callback
 * onto a shutdown stack at the moment they are created. initialize must run before any member is
 * read, since many initializers use application. Members that would need each other while being
 * created receive lambdas instead of instances, so the read is deferred until the lambda is
 * called. shutdown runs the stacked callbacks in reverse creation order, stops the SIP stack and
 * calls GraphMember.forgetAll, and dumpInstrumentationToLog writes the recorded creation times as
 * a bar chart.
 */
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
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.XmppRegistrationChannelImpl
import com.lanvino.common.controller.accounts.core.RegistrationChannelFactory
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
import com.lanvino.common.controller.im.remotestorage.XmppSyncUiHelperImpl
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
import com.lanvino.common.util.AccountImPresenceSwitch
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

import java.util.Deque
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.regex.Pattern

object BriaGraph {
    private const val LOG_TAG = "BriaGraph"

    /**
     * Set by initialize. Reading it earlier throws UninitializedPropertyAccessException, and so
     * does creating any member whose initializer uses it, such as settings or systemServices.
     */
    lateinit var application: BriaApplication

    /**
     * Empty type, used only as the parameter type of BriaComponent.
     */
    private class BriaDependency

    /**
     * Spells out four ways a member can receive a dependency: the instance itself, a lambda that
     * produces it on demand, a stream of it, and a stream of Optional values for one that can come
     * and go. The parameters have no val, so nothing is stored.
     */
    private class BriaComponent(
            directDependency: BriaDependency,
            deferredDependency: () -> BriaDependency,
            observableDependency: Observable<BriaDependency>,
            transientObservableDependency: Observable<Optional<BriaDependency>>)

    // region A and B test
    class A {
        /**
         * Invoked by shutdown() when set; while it is null, shutdown() has no effect.
         */
        var shutdownCallback: (() -> Unit)? = null
        fun shutdown() {
            shutdownCallback?.invoke()
        }
    }
    /**
     * Takes an A in its constructor, so the graph member a is created before this class is.
     */
    class BDependsOnA(val a: A) {
        var shutdownCallback: (() -> Unit)? = null
        fun shutdown() {
            shutdownCallback?.invoke()
        }
    }
    /**
     * registerForShutdown pushes A's callback at creation, so A is on the stack only once a has
     * been read.
     */
    val a by singleton{ registerForShutdown(A(), BriaGraphAShutdown) }
    /**
     * The argument a is evaluated inside this initializer, before registerForShutdown runs for B.
     * Traced: read bDependsOnA, create A, push A's callback, create B, push B's callback. shutdown
     * then pops and runs B's callback before A's.
     */
    val bDependsOnA by singleton { registerForShutdown(BDependsOnA( a ), BDependsOnAShutdown) }
    // endregion

    val accountBalanceModule by singleton { AccountBalanceModule(application, settings) }
    /**
     * The two lambdas in the list each return null unless the account type matches: the first
     * builds a channel only for Xmpp accounts, the second only for SmsApi accounts. provisioning
     * and the codec call on phoneCtrl are passed as lambdas, so those members are created only
     * when Accounts calls them and not while accounts is being built.
     * SipStackManagerInstanceObservable.start is likewise wrapped in a lambda for the factory.
     */
    val accounts: IAccounts by singleton {
        Accounts(
                application,
                RegistrationChannelFactory(application, { SipStackManagerInstanceObservable.start(application) }, settings, networkModule, brandedStrings, listOf({ data, observer ->
                    if (data.type != EAccountType.Xmpp) null
                    else XmppRegistrationChannelImpl(application, SipStackManagerInstanceObservable.start(application).sipPhone, data, observer,
                            data.identifier, settings, networkModule, brandedStrings, xmppRosterEventAggregator, xmppVCardEventAggregator)
                }, { data, observer ->
                    // SMS API accounts sync their messages; a stored one is built while the store starts, before it is `accounts`.
                    if (data.type != EAccountType.SmsApi) null
                    else com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.RemoteSyncRegistrationChannelImpl(application,
                            SipStackManagerInstanceObservable.start(application).sipPhone, data, observer, data.identifier, settings, networkModule,
                            ImData.getInstance(application, settings.owner, settings, Accounts.get(application), imExecutorService, rxSettings, groupChat, application))
                })),
                settings,
                networkModule,
                { provisioning },
                { phoneCtrl.enableOverriddenATGCodecsForAllSipTransportAccounts() })
    }
    val accountRegistrationStateTracker by singleton {
        AccountRegistrationStateTrackerInit
    }
    val accountsRx by singleton { AccountsRxInit }
    val activityResolver by singleton { ActivityResolverInit }
    val androidSoundInfo by singleton { AndroidSoundInfo(application) }
    /**
     * Like every member built with registerForShutdown, its callback is stacked on first read. A
     * member that is never read is never shut down.
     */
    val backgroundOrForegroundObservable by singleton { registerForShutdown(BackgroundOrForegroundObservable(application), BackgroundOrForegroundObservableShutdown) }
    val backgroundVsForegroundAnalytics by singleton { BackgroundVsForegroundAnalyticsInit }
    val billingCtrl by singleton { registerForShutdown(BillingCtrl(application), BillingCtrlDestroy) }
    /**
     * ::getString refers to BriaGraph.getString, so each lookup goes through application at call
     * time.
     */
    val biometricAuthentication by singleton { BiometricAuthentication(settings, systemServices, generalPurposeExecutor, ::getString) }
    val blockSendingOfVideoWhenScreenIsOff by singleton { registerForShutdown(BlockSendingOfVideoWhenScreenIsOff(application), BlockSendingOfVideoShutdown) }
    val accountImPresenceSwitch by singleton { AccountImPresenceSwitchInit }
    val brandableCallActionReceiver by singleton { registerForShutdown(BrandableCallActionReceiver(application), BrandableCallActionReceiverShutdown) }
    val brandedStrings by singleton { BrandedStrings(settings) }
    val branding by singleton { Branding(settings) }
    val briaApiNotifications by singleton { NotificationBriaApi(application, notificationManager, settings) }
    val briaServerController by singleton { BriaServerControllerInit }
    val broadWorksModule by singleton { BroadWorksModuleInit }
    val buddies by singleton { BuddiesInit }
    val buddyRequests by singleton { BuddyRequestsFactory() }
    val bwServiceMgtController by singleton { BwServiceMgtControllerFactory() }
    val callActivityStarter by singleton { CallActivityStarter() }
    val callBlockerHelper by singleton { CallBlockerHelperFactory() }
    val callControl by singleton { CallControlFactory() }
    /**
     * Requests settings, phoneCtrl and permissionChecker while being created, so reading callHeads
     * also creates any of them not yet built.
     */
    val callHeads by singleton { registerForShutdown(CallHeadController(application, settings, phoneCtrl, permissionChecker, CallHeadsContactLookup as (String, String) -> Contact), CallHeadsShutdown) }
    /**
     * Built through CallLogDatabase.create and released by CallLogDatabaseDestroyer at shutdown.
     * pttCallLog receives this same instance.
     */
    val callLogDatabase by singleton { registerForShutdown(CallLogDatabase.create(application, settings), CallLogDatabaseDestroyer) }
    val callLogRepo by singleton { CallLogRepositoryFactory() }
    val callReminders by singleton { registerForShutdown(CallReminders(application, settings, systemServices), CallRemindersShutdown) }
    val chatApi by singleton { ChatApiFactory() }
    val cloudServicesManager by singleton { CloudServicesManagerFactory() }
    val collaborationController by singleton { CollaborationControllerFactory() }
    val coloring by singleton { Coloring() }
    val commonNameFormatterHolder by singleton { CommonNameFormatterHolder(settings) }
    val configurationChangeNotifier by singleton {
        // The subscription is made when the notifier is created. contactsApi is read only inside
        // the handler, so if nothing else has built it, it is created on the first configuration
        // change.
        ConfigurationChangeNotifier(application).also { it.rxObservable.subscribe { contactsApi.invalidateCachedContacts() } }
    }
    val contactsApi by singleton { ContactsApiFactory() }
    val contactsDB by singleton { ContactsDB.create(application) }
    /**
     * Read from application once; later reads return that same resolver.
     */
    val contentResolver: ContentResolver by singleton { application.contentResolver }
    /**
     * Private, so callers reach it only through the publish-side and listener-side accessors
     * below.
     */
    private val coordinatedEventAggregator by singleton { CoordinatedEventAggregator() }
    val cpcCallingSchemesPattern by singleton {
        // The literal "cpc" is replaced by the branded prefix from resources before compiling.
        // Worked example: with a prefix of "abc" the pattern becomes (abc\d{2}-.+), which fits
        // "abc07-call" but not "abc7-call", because exactly two digits must follow the prefix. The
        // whole match is capture group 1.
        Pattern.compile("(cpc\\d{2}-.+)".replace("cpc", getString(R.string.general_system_prefix)))
    }
    val crashlytics: ICrashlytics by singleton { application.crashlytics }
    val deviceFeatures by singleton { DeviceFeatures(application) }
    val draftInstantMessages by singleton { DraftInstantMessages() }
    /**
     * { getContactById(it) } calls BriaGraph.getContactById, which reads permissionChecker and
     * contactsDB each time FavoritesApiImpl invokes it.
     */
    val favoritesApi by singleton { registerForShutdown(FavoritesApiImpl(application, contactsApi, settings, rxSettingsOwner) { getContactById(it) }, FavoritesApiDestroyer) }
    /**
     * Uses GraphMember directly instead of singleton, so its creation is not timed and gets no
     * entry in the init stats dump.
     */
    val genbandContactModule by GraphMember { GenbandContactModuleFactory() }
    /**
     * A single-thread executor of its own, stopped at shutdown.
     */
    val generalPurposeExecutor: Executor by singleton { GeneralPurposeExecutorFactory() }
    val genericAnalyticsController by singleton { GenericAnalyticsControllerFactory() }
    val goodController by singleton { registerForShutdown(GoodController(), GoodControllerDestroyer) }
    val goodReviewDriver by singleton { GoodReviewDriverFactory() }
    val groupChat by singleton { GroupChat(settings) }
    val guiVisibilityStore by singleton { GuiVisibilityStore() }
    /**
     * Reads accounts, the IM executor and group chat directly, so creating imData creates them too.
     */
    val imData by singleton { ImDataFactory() }
    /**
     * singleThreadScheduledAndLoggedExecutorFactory makes a new executor on every call. This
     * member keeps the one built on first read and stacks ImExecutorShutdown for it.
     */
    val imExecutorService by singleton { registerForShutdown(singleThreadScheduledAndLoggedExecutorFactory(), ImExecutorShutdown) }
    val imListAdapterMentionsHelper by singleton {
        // application and deviceFeatures are handed over as lambdas, but the theme resource id is
        // read from application once, when the helper is built.
        ImListAdapterMentionsHelper({ application }, application.getThemeResId(), { deviceFeatures })
    }
    /**
     * Like genbandContactModule, it is built through GraphMember without timing, so it does not
     * appear in the init stats.
     */
    val ldapModule by GraphMember { LdapModuleProvider() }
    /**
     * Reading licenseController creates billingCtrl first, so billingCtrl's callback is pushed
     * earlier. At shutdown, LicenseControllerDestroyer runs before BillingCtrlDestroy.
     */
    val licenseController by singleton { registerForShutdown(LicenseController(billingCtrl), LicenseControllerDestroyer) }
    val livingActivitiesTracker by singleton { LivingActivitiesTracker(application, backgroundOrForegroundObservable, LivingActivitiesShuttingDownCheck(application)) }
    val localeChangedObservable by singleton { registerForShutdown(LocaleChangedObservable(application), LocaleChangedObservableShutdown) }
    /**
     * The key is read from settings inside a lambda, so MediaEncryption gets the value the setting
     * holds when it calls the lambda, not the value at creation.
     */
    val mediaEncryption by singleton { MediaEncryption { settings.getString(ESetting.MediaEncryptionKey, "") } }
    val messagingAndPresence by singleton { MessagingAndPresence(settings) }
    val mwi by singleton { MwiProvider() }
    val networkModule by singleton { NetworkModuleProvider() }
    val networkTrafficMonitor by singleton { registerForShutdown(NetworkTrafficMonitor(application), NetworkTrafficMonitorDestroyer) }
    /**
     * Observable.just emits the getString function once and then completes; the receiver gets its
     * string lookup through that stream.
     */
    val notificationBuddyRequests by singleton { registerForShutdown(NotificationBuddyRequest(application, settings, rxSettings, notificationManager, buddyRequests, Observable.just<(Int) -> String>(::getString)), NotificationBuddyRequestDestroyer) }
    val notificationManager by singleton { NotificationManagerProvider() }
    val notificationPtt by singleton { NotificationPtt(application, settings, notificationManager) }
    val notificationStatus by singleton { NotificationStatusProvider() }
    /**
     * notificationsHandler is deferred behind a lambda, so creating NotificationVM does not create
     * the handler.
     */
    val notificationVM by singleton { registerForShutdown(NotificationVM(application) { notificationsHandler }, NotificationVMDestroyer) }
    val notificationsHandler by singleton { NotificationsHandlerProvider() }
    val onboardingModule by singleton { registerForShutdown(OnboardingModule(application), OnboardingModuleDestroyer) }
    val orion by singleton { Orion() }
    val ownPresenceManager by singleton { OwnPresenceManagerProvider() }
    val ownPresenceRepository by singleton { OwnPresenceRepository(application) }
    val permissionChecker by singleton { PermissionChecker(application) }
    val permissionsObservable by singleton { PermissionsObservable(application, permissionChecker) }
    val phoneCtrl by singleton { PhoneControllerProvider() }
    /**
     * Reading this creates phoneCtrl if needed and keeps whatever phoneCtrl.observable returned at
     * that moment.
     */
    val phoneCtrlObservable: IObservable<IPhoneCtrlObserver> by singleton { phoneCtrl.observable }

    val phoneNumberUtils by singleton { PhoneNumberUtilsProvider() }
    val powerCtrl by singleton { PowerCtrlProvider() }
    val presenceStatusChangeEnabledProvider by singleton { PresenceStatusChangeEnabledProviderFactory() }
    val presenceStatuses by singleton { PresenceStatusesProvider() }
    val presenterManager by singleton { registerForShutdown(PresenterManager(), PresenterManagerShutdown) }
    val provisioning: IProvisioning by singleton { Provisioning(application) }
    val proximityManager by singleton { registerForShutdown(ProximityManager(), ProximityManagerDestroyer) }
    val pttAudioDevice by singleton { PttAudioDevice(settings, application, phoneCtrl) }
    val pttCallHead by singleton { PttCallHead(application, permissionChecker, systemServices, xmppBuddies, pushToTalk, pttConversations) }
    val pttCallLog by singleton { PttCallLog(callLogDatabase, settings, rxSettingsOwner) }
    val pttChannels by singleton { registerForShutdown(PttChannels(settings), PttChannelsShutdown) }
    val pttConversations by singleton { PttConversationsProvider() }
    val pttDebug by singleton { PttDebug() }
    val pttMute by singleton { PttMute(settings) }
    val pttService by singleton { PttServiceProvider() }
    val pushToTalk by singleton { PushToTalkProvider() }
    val recyclerToolkit by singleton { RecyclerToolkitProvider() }
    val remoteCallLogStorage by singleton { CallLogRemoteStorageProvider() }
    /**
     * accounts is passed as an instance, so it is created before the controller, while settings is
     * deferred behind a lambda.
     */
    val remoteDebugController by singleton { registerForShutdown(RemoteDebugController(accounts, { settings }), RemoteDebugControllerDestroyer) }
    val remoteSyncMessagesModule by singleton { RemoteSyncMessagesModuleProvider() }
    val rxSettings by singleton { RxSettings(settings) }
    val rxSettingsOwner by singleton { RxSettingsOwner(settings) }
    val screenRecorderUI by singleton { ScreenRecorderUI(application) }
    /**
     * Many initializers above read it. It is built at its first read, wherever that happens, and
     * not at this position in the object.
     */
    val settings by singleton { Settings(application) }
    val shortcutManager by singleton { registerForShutdown(BriaShortcutManager(application, accounts, { settings }, { branding }), ShortcutManagerDestroyer) }
    val singleTouchToCallHelper by singleton { SingleTouchToCallHelperProvider() }
    val sipBuddies by singleton { SipBuddiesProvider() }
    val sipBuddyAccounts by singleton { SipBuddyAccountsProvider() }
    val sipBuddyPresenceController by singleton { SipBuddyPresenceControllerProvider() }
    /**
     * videoController is reached through a lambda because videoController itself takes {
     * smartWatchDetector }. Passing either one directly would make each creation need the other to
     * exist first.
     */
    val smartWatchDetector: SmartWatchDetector by singleton { registerForShutdown(SmartWatchDetector(application, { videoController }), SmartWatchDetectorShutdown) }
    val ssmController by singleton { SsmControllerProvider() }
    val strettoNotificationService by singleton { StrettoNotificationServiceProvider() }
    val systemServices by singleton { SystemServices(application) }
    val teams by singleton { TeamsModuleProvider() }
    val toaster by singleton { Toaster() }
    val trackTelecomFrameworkIntegration by singleton { registerForShutdown(TrackTelecomFrameworkIntegration(application), TrackTelecomFrameworkIntegrationShutdown) }
    val uiStorage by singleton { registerForShutdown(UiStorage(), UiStorageDestroyer) }
    /**
     * accounts is created up front. phoneCtrl, permissionChecker, phoneCtrlObservable and
     * smartWatchDetector are read only when the controller calls their lambdas.
     */
    val videoController by singleton { registerForShutdown(VideoController(application, accounts, { phoneCtrl }, { permissionChecker }, { phoneCtrlObservable }, { smartWatchDetector }), VideoControllerDestroyer) }
    val xmppBuddies by singleton {
        // All four inputs are lambdas. buddyComparator is a getter that builds a new comparator on
        // each read, so every call through the third lambda gives a comparator for the sort order
        // saved at that time.
        XmppBuddies({ xmppRosterEventAggregator }, { xmppVCardEventAggregator }, { buddyComparator }, { contactsApi })
    }
    val xmppBuddyNameFormatterHolder by singleton {
        // Receives the holder's two streams themselves, not snapshots of their current values.
        XmppBuddyNameFormatterHolder(commonNameFormatterHolder.contactNamesArrangement, commonNameFormatterHolder.contactsSortBy)
    }
    val xmppProxyAccounts by singleton { XmppProxyAccounts() }
    val xmppRosterEventAggregator by singleton {
        // Both inputs are deferred, so creating the aggregator creates neither
        // accountRegistrationStateTracker nor notificationBuddyRequests.
        XmppRosterEventAggregator({ accountRegistrationStateTracker }, { notificationBuddyRequests })
    }
    val xmppSyncUiHelper by singleton { XmppSyncUiHelperImpl() }
    val xmppVCardEventAggregator by singleton { XmppVCardEventAggregator() }

    val isComposingSource by singleton { IsComposingSource() }

    // Lazily created instance whose creation time is recorded for the init stats dump
    private fun <T : Any> singleton(initializer: () -> T): Lazy<T> =
        GraphMember { recordExecutionTime(initializer) }

    // Shutdown callbacks, run last registered first
    private val stack: Deque<() -> Unit> = ConcurrentLinkedDeque()

    /**
     * Wraps the typed callback in a no-argument closure that captures instance, pushes it onto the
     * head of the deque and returns instance unchanged, so it can wrap a constructor call inline.
     * There is no duplicate check: registering the same instance twice runs its callback twice.
     */
    internal fun <T> registerForShutdown(instance: T, callback: (T) -> Unit): T {
        val noArgCallback = { callback(instance) }
        stack.push(noArgCallback)

        return instance
    }

    /**
     * Pops until the deque is empty, so callbacks run last pushed first, which is reverse creation
     * order for the members above. A callback that throws is handed to CrashInDebug, and the loop
     * goes on with the next one. The do-while(false) runs its body exactly once.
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
        // The stack ends with the graph: its accounts and calls belong to the members just shut down.
        SipStackManagerInstanceObservable.stop()
        GraphMember.forgetAll()
    }

    /**
     * Must be called before any member or getString is read. The application is stored before
     * ControllerObservable is notified, so listeners it tells can already read graph members.
     */
    fun initialize(application: BriaApplication) {
        this.application = application
        // The controllers are reachable through the graph from now on (BroadworksModule waits for this).
        com.lanvino.common.controller.ControllerObservable.notifyNewValue(this)
    }

    /**
     * Creates notificationsHandler on first use and returns its notificationInCall on each call.
     */
    fun getNotificationInCall(): NotificationInCall = notificationsHandler.notificationInCall

    /** Reports an error of a stream that lives as long as the application, instead of throwing it. */
    class AppLifeCycleToken {
        /**
         * Reading crashlytics here creates that member from application.crashlytics, so the token
         * is usable only after initialize. The error is logged to Crashlytics as non-fatal first,
         * then passed to CrashInDebug.
         */
        fun notifyError(throwable: Throwable) {
            crashlytics.logNonFatalException(throwable)
            CrashInDebug.with(LOG_TAG, throwable)
        }
    }

    /** Contact lookups by number through the graph, for code that holds no graph member. */
    class GraphLookup internal constructor() {
        /**
         * Resolves to BriaGraph.findContactByNumber, so it uses the same lookup chain and creates
         * the same members on first use.
         */
        fun get(number: String?): Contact? = findContactByNumber(number)
    }

    /**
     * Returns a new GraphLookup on each call; the instances hold no state.
     */
    fun graphLookup() = GraphLookup()

    /**
     * The four-argument call resolves to the imported top-level getContactById, not to this
     * one-parameter function, so there is no recursion. permissionChecker and contactsDB are
     * created on the first call.
     */
    fun getContactById(contactId: String?): Contact? = getContactById(application, permissionChecker, contactsDB, contactId)

    /**
     * Resolves to the imported four-argument trackContactChanges in the same way; each call
     * returns a new stream for the given id.
     */
    fun trackContactChanges(contactId: String?): Observable<Contact> =
            trackContactChanges(application, permissionChecker, contactsDB, contactId)

    /**
     * Every argument is evaluated before the lookup starts. The first call therefore creates
     * permissionChecker, contactsDB, sipBuddies, xmppBuddies, settings, ldapModule, accounts and
     * genbandContactModule if they are not yet built. xmppBuddies.allBuddies is read at the time
     * of the call, and a null number is passed on unchanged.
     */
    fun findContactByNumber(number: String?): Contact? = findContactByNumber(application, permissionChecker, contactsDB, sipBuddies, xmppBuddies.allBuddies, settings, ldapModule, accounts, genbandContactModule, number)

    /**
     * Takes the same argument list as findContactByNumber with displayName added last, and
     * resolves to the imported variant with that signature.
     */
    fun findContactByNumberAndName(number: String?, displayName: String?): Contact? = findContactByNumberAndName(application, permissionChecker, contactsDB, sipBuddies, xmppBuddies.allBuddies, settings, ldapModule, accounts, genbandContactModule, number, displayName)

    /**
     * Returns a fresh executor on each call; imExecutorService keeps just one of them.
     */
    fun singleThreadScheduledAndLoggedExecutorFactory(): SingleThreadScheduledAndLoggedExecutor =
            SingleThreadScheduledAndLoggedExecutor.create()

    /**
     * Both accessors return the same aggregator, so events published through this side reach
     * listeners registered through the listener side.
     */
    fun getCoordinatedEventAggregatorPublishSide(): ICoordinatedEventAggregatorPublishSide =
            coordinatedEventAggregator

    fun getCoordinatedEventAggregatorListenerSide(): ICoordinatedEventAggregatorListenerSide =
            coordinatedEventAggregator

    /**
     * A getter, not a singleton: every read converts the current ContactSortOrder setting and
     * builds a new comparator.
     */
    val buddyComparator: BuddyComparator get() = BuddyComparator(ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)))

    /**
     * Creates imData on first use and returns its chatRepo.
     */
    fun getCHAT_REPO(): ChatRepoImpl = imData.chatRepo

    fun getChatRoomApi(): ChatRoomApiImpl = chatApi.getChatRoomApi()

    /**
     * Passes the accounts member to the imported function of the same name. The call resolves
     * there by its argument count, so this zero-argument member does not call itself.
     */
    fun sendMessagingAccountsAnalytics() {
        sendMessagingAccountsAnalytics(accounts)
    }

    /**
     * Not cached: each call asks Utils.getDevice again.
     */
    fun getDevice(): Device = Utils.getDevice(application)

    /**
     * Each emitted tint becomes a new QueryFilter, and the stream completes or fails when
     * colorBrandTint does.
     */
    fun getQueryFilter(): Observable<QueryFilter> = rxSettings.colorBrandTint.map { tint -> QueryFilter(tint) }

    val xmppBuddyNameFormatter: Observable<XmppBuddyNameFormatter>
        get() = Observables.combineLatest(commonNameFormatterHolder.contactNamesArrangement, commonNameFormatterHolder.contactsSortBy)
                .map { (arrangement, sortBy) -> XmppBuddyNameFormatter(arrangement, sortBy) }

    // Builds a formatter from the current arrangement and sort order, blocking until both are known
    fun createXmppBuddyNameFormatter() = XmppBuddyNameFormatter( commonNameFormatterHolder.contactNamesArrangement.blockingFirst() , commonNameFormatterHolder.contactsSortBy.blockingFirst() )

    /**
     * Builds on xmppBuddyNameFormatter, whose combineLatest emits only after both holder streams
     * have emitted and then on every change of either, giving one comparator per formatter. Each
     * read of the property builds a new chain.
     */
    val xmppBuddyComparator: Observable<XmppBuddyComparator> get() = xmppBuddyNameFormatter.map { formatter -> XmppBuddyComparator(formatter) }

    /**
     * Uses the same combination as xmppBuddyNameFormatter but produces a ContactNameFormatter.
     * Each read builds a new stream.
     */
    val contactNameFormatter: Observable<ContactNameFormatter> get() = Observables.combineLatest(commonNameFormatterHolder.contactNamesArrangement, commonNameFormatterHolder.contactsSortBy).map { (arrangement, sortBy) -> ContactNameFormatter(arrangement, sortBy) }

    /**
     * Wraps each emitted ContactNameFormatter, so it emits whenever arrangement or sort order
     * changes.
     */
    val sipBuddyNameFormatter: Observable<SipBuddyNameFormatter>
        get() = contactNameFormatter.map { formatter -> SipBuddyNameFormatter(formatter) }

    /**
     * Throws if called before initialize, since application is lateinit.
     */
    fun getString(stringRes: Int): String = application.getString(stringRes)

    /**
     * Builds a new BrandColors on each call.
     */
    fun brandColors() = BrandColors(settings)

    /**
     * Adds messagingAndPresence and settings to the arguments, and resolves to the imported
     * function of the same name by its longer parameter list.
     */
    fun resolveIncomingMessageTypeForSipTransport(resolvedAccount: Account, incomingMsgType: String, incomingNonStandardHeaders: List<com.counterpath.sdk.pb.Account.SipHeader>): ChatType = resolveIncomingMessageTypeForSipTransport(messagingAndPresence, settings, resolvedAccount, incomingMsgType, incomingNonStandardHeaders)

    // Creation times of singletons, grouped by the name of the creating thread
    private val timeRecordsByThread = CopyOnWriteArrayList<Pair<String, CopyOnWriteArrayList<TimeRecord>>>()

    /**
     * Finds the list for the current thread's name, adding one on first use, and appends a blank
     * record to it before the initializer runs. As a result, a member created inside another
     * member's initializer gets its record after its parent's. Threads that share a name share one
     * list.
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
     * Times the initializer in wall-clock milliseconds and stores the simple class name of what it
     * returned. A parent's time includes nested creations: if bDependsOnA takes 5 ms, of which 3
     * ms go to creating a, the records read BDependsOnA 5 and A 3. If the initializer throws, the
     * record keeps its initial values.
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
     * The fields are var because the record is added to its list before its values are known.
     */
    private data class TimeRecord (var className: String = "", var millisSpent: Long = 0L)

    /**
     * Prints threads in the order they first created a member. The maximum is taken across all
     * threads, and an empty record list gives 0.
     */
    internal fun dumpInstrumentationToLog() {
        val combinedRecords = timeRecordsByThread.flatMap { (_, recordsPerThread) ->
            recordsPerThread }
        val maxMilliSeconds = combinedRecords
                .map { timeRecord -> timeRecord.millisSpent } .max() ?: 0L
        // bars are scaled so that the longest one is at most 140 characters
        val resolution = (if (maxMilliSeconds < 140) 1.0 else 140.0 / maxMilliSeconds)
        /**
         * Scaling, traced: with a longest time of 700 ms the resolution is 140/700 = 0.2, so a 350
         * ms record draws 70 blocks and the longest draws 140. Below 140 ms, each millisecond is
         * one block. toInt drops fractions, so a 4 ms record at 0.2 draws no block.
         */
        val buf = StringBuilder().apply {
            appendln()
            append("Dumping init stats").appendln().appendln()

            // padEnd only pads, so a class name longer than 27 characters is kept whole and shifts
            // the rest of its row.
            val classNameColumnFormatter = { name: String -> name.padEnd(27, ' ') }
            // Right-aligns the milliseconds in a 7-character column.
            val milisecondsColumnFormatter = { ms: String -> ms.padStart(7, ' ') }
            val barFormatter = { ms: Long -> "\u2588".repeat((ms.toDouble() * resolution).toInt()) }

            appendln()
            append(classNameColumnFormatter("class name"))
            append(milisecondsColumnFormatter("ms"))
            appendln()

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
        /**
         * The whole table goes out as one debug log message.
         */
        Log.d(LOG_TAG, buf)
    }

    /**
     * The production implementation, handed out under the SchedulerProvider interface.
     */
    val schedulerProvider: com.lanvino.common.util.reactive.api.SchedulerProvider by singleton {
        com.lanvino.common.util.reactive.impl.SchedulerProviderProduction()
    }

    /** The SDK's conference API as streams; one object serves its accounts and its requests. */
    private val vccsSdkApi by singleton { com.lanvino.common.controller.collaboration.rx.impl.VccsSdkApi() }

    /**
     * Returns the same object as collabConferenceApi, seen through its accounts interface. Reading
     * either property creates vccsSdkApi only once.
     */
    val collabAccountsSdkApi: com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
        get() = vccsSdkApi

    val collabConferenceApi: com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
        get() = vccsSdkApi

    val conferenceEntityManager: com.lanvino.common.controller.collaboration.rx.api.ConferenceEntityManager by singleton {
        // Creating it also creates settings and accounts if they are not yet built.
        com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl(settings, accounts)
    }
}
