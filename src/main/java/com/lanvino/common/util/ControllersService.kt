package com.lanvino.common.util

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.lanvino.common.BriaApplication
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.notification.NotificationStatus
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

/**
 * The main service (ModuleClassFinder.serviceClass). It keeps the process alive in the foreground
 * while the app runs: on creation it shows the temporary "starting" status notification, starts
 * the SIP stack, builds the controllers through BriaGraph (the local WebSocket API server too when
 * BriaApiEnabled is on) and then puts up the real status notification, reporting each step to
 * ControllerAndSipStackInitializer for the splash screen.
 * Intents sent to it by notifications and receivers are routed to the graph member that owns
 * their action.
 */
class ControllersService : Service() {

    /** Hands the running service to a client that binds (the splash screen binds while it waits). */
    inner class LocalBinder : Binder() {
        fun getService(): ControllersService = this@ControllersService
    }

    private val binder = LocalBinder()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var started = false

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        instance = this
        BriaVoipServiceSemaphore.getServiceExists().onNext(true)
        NotificationStatus.createTemporaryStatus(this)
        // Posted so that onCreate returns at once and the splash screen can draw its progress.
        mainHandler.post { startControllers() }
    }

    private fun startControllers() {
        if (started || instance !== this) return
        started = true
        try {
            // The stack comes first: several controllers wait for it as they are built.
            SipStackManagerInstanceObservable.start(applicationContext)
            ControllerAndSipStackInitializer.stepDone(ControllerAndSipStackInitializer.Step.SipStackInitialized)

            BriaGraph.settings
            // Genband's address book follows the accounts' registrations, those of stored accounts too.
            BriaGraph.genbandContactModule?.let { mainHandler.post { tellStatesReached(it) } }
            BriaGraph.accounts
            BriaGraph.networkModule
            BriaGraph.phoneCtrl
            BriaGraph.notificationsHandler
            // Call heads follow the calls from the first one on (they show while the call screen is away).
            BriaGraph.callHeads.start()
            BriaGraph.notificationVM
            BriaGraph.brandableCallActionReceiver
            // Background parts that act on their own: the notification-service channel, the
            // analytics store and its reports, the chat API that takes push messages, the
            // push-to-talk conversations that take incoming sessions, and the remote sync of
            // XMPP messages.
            BriaGraph.strettoNotificationService
            BriaGraph.genericAnalyticsController
            BriaGraph.chatApi
            BriaGraph.pttConversations
            BriaGraph.remoteSyncMessagesModule
            // And those that follow the device: screen on/off for video, global IM presence for
            // the SIP accounts, the phone face down, the default dialer, the time in the
            // background, the app's traffic, the launcher's shortcuts and configuration changes.
            BriaGraph.blockSendingOfVideoWhenScreenIsOff.start()
            BriaGraph.accountImPresenceSwitch.ensureStarted()
            BriaGraph.callControl
            BriaGraph.trackTelecomFrameworkIntegration
            BriaGraph.backgroundVsForegroundAnalytics
            BriaGraph.networkTrafficMonitor
            BriaGraph.shortcutManager
            BriaGraph.configurationChangeNotifier
            if (BriaGraph.settings.getBool(ESetting.BriaApiEnabled)) BriaGraph.briaServerController
            ControllerAndSipStackInitializer.stepDone(ControllerAndSipStackInitializer.Step.ControllersCreated)

            // Replaces the temporary "starting" notification in place (same id).
            BriaGraph.notificationStatus.setupNotification()
            ControllerAndSipStackInitializer.stepDone(ControllerAndSipStackInitializer.Step.ControllersReady)
        } catch (t: Throwable) {
            CrashInDebug.with(TAG, t)
        }
    }

    /**
     * Stored accounts are made as the app starts (MainActivityDependencies), so their SIP channels
     * may have told their states before [module] listened: unless a state has reached it since, it
     * is told each channel's creation and, where registered, its registration.
     */
    private fun tellStatesReached(module: GenbandContactModule) {
        if (module.mSopiApi != null) return
        for (account in BriaGraph.accounts.accounts) {
            val state = account.getChannelState(ERegistrationChannel.Sip) as? ESipRegistrationState ?: continue
            if (state == ESipRegistrationState.Deleted) continue
            val channel = AbstractRegistrationManager.RegistrationChannelId(ERegistrationChannel.Sip, account.identifier)
            module.onChannelStateChanged(account, channel, ESipRegistrationState.Created)
            if (state == ESipRegistrationState.Registered) module.onChannelStateChanged(account, channel, state)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: action=${intent?.action}, " + intent?.getStringExtra(EXTRA_INTENT_SOURCE))
        if (intent != null) {
            // Actions are handled once the controllers exist, so they are queued behind the start.
            mainHandler.post { handleIntent(intent) }
        }
        return START_STICKY
    }

    private fun handleIntent(intent: Intent) {
        try {
            val original = intent.getParcelableExtra<Intent>(EXTRA_ORIGINAL_INTENT)
            if (original != null && Intent.ACTION_VIEW == original.action && original.data != null) {
                BriaGraph.onboardingModule.handleOnboardingUri(original.data.toString())
            }
            when (intent.action) {
                null -> Unit
                BriaVoipServiceIntent.COMMAND_SHUT_DOWN -> BriaApplication.getInstance().die()
                BriaVoipServiceIntent.NOTIFICATION_ACCEPT_API_ACCESS,
                BriaVoipServiceIntent.NOTIFICATION_DECLINE_API_ACCESS,
                BriaVoipServiceIntent.NOTIFICATION_DISMISSED_BRIA_API -> BriaGraph.briaApiNotifications.handleAction(intent)
                BriaVoipServiceIntent.NOTIFICATION_DISMISSED_PTT -> BriaGraph.notificationPtt.dismissNotification()
                "$packageName.action.CALL" -> placeCall(intent.data)
                else -> BriaGraph.notificationsHandler.handleActions(intent)
            }
        } catch (t: Throwable) {
            CrashInDebug.with(TAG, t)
        }
    }

    /** Calls the number an ".action.CALL" intent carries in its data (tel:, sip: ...). */
    private fun placeCall(data: Uri?) {
        val number = data?.schemeSpecificPart
        if (number.isNullOrEmpty()) {
            Log.w(TAG, "placeCall: no number in $data")
            return
        }
        val account: Account? = null
        if (!BriaGraph.phoneCtrl.call(number, account, null)) {
            Log.w(TAG, "placeCall: call to $number was not placed")
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        mainHandler.removeCallbacksAndMessages(null)
        stopForeground(true)
        if (instance === this) instance = null
        BriaVoipServiceSemaphore.getServiceExists().onNext(false)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ControllersService"
        const val EXTRA_INTENT_SOURCE = "EXTRA_INTENT_SOURCE"
        const val EXTRA_ORIGINAL_INTENT = "ORIGINAL_INTENT"

        @Volatile
        private var instance: ControllersService? = null

        /** The running service, or null when none runs. */
        @JvmStatic
        fun get(): ControllersService? = instance
    }
}
