/*
 * Builds one notification handler per feature (call log, remote debug, call reminder, in-call,
 * incoming call, messages, chat room, file transfer) from the passed collaborators and the
 * BriaGraph singleton, then drives them as a group. It watches two settings: turning notifications
 * off, or a provisioning change that leaves the user logged out, cancels every posted notification
 * through NotificationHelper. Turning notifications on, or any locale change, re-runs setup, and
 * setup touches only the three messaging handlers. Incoming intents are passed to five of the
 * handlers, destroy tears everything down, and the in-call handler is the only one handed to
 * callers.
 */
package com.lanvino.common.notification;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.OwnPresenceRepository;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.localization.LocaleChangedObservable;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.branding.BrandColors;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import io.reactivex.disposables.Disposable;

import java.util.EnumSet;
import java.util.Set;

public class NotificationsHandler implements ISettingsObserver {
    private static final String TAG = "NotificationsHandler";

    private final NotificationManagerCompat mNotificationManager;
    private Settings mSettings;
    private Context mAppContext;
    private Disposable mControllersDisposable;
    private final BrandColors mBrandColors;
    //local notifications
    private NotificationCallLog mNotificationCallLog;
    private NotificationRemoteDebug mNotificationRemoteDebug;
    private NotificationCallReminder mNotificationCallReminder;
    private NotificationIncomingCall mNotificationIncomingCall;
    private NotificationInCall mNotificationInCall;
    private NotificationMessages mNotificationMessages;
    private NotificationChatRoom mNotificationChatRoom;
    private NotificationFileTransfer mNotificationFileTransfer;
    /**
     * Held so destroy can dispose the locale subscription; otherwise a locale change after
     * teardown would still call setupNotifications on destroyed handlers.
     */
    private Disposable mLocaleChangeDisposable;


    public NotificationsHandler(Context appContext, Settings settings, IAccounts iAccounts, NotificationManagerCompat notificationManager,
                                OwnPresenceManager ownPresenceManager, OwnPresenceRepository ownPresenceRepository, ChatApi chatApi,
                                ImData imData, LocaleChangedObservable localeChangedObservable, BrandColors brandColors){

        // Keeps the application context rather than the one passed in, so the long-lived
        // sub-handlers built below never hold an Activity.
        mAppContext = appContext.getApplicationContext();
        mSettings = settings;
        mNotificationManager = notificationManager;

        mBrandColors = brandColors;

        // Only these two settings are subscribed to, matching the two branches in
        // onSettingsChanged; other setting changes never reach this class.
        mSettings.attachWeakObserver(this, EnumSet.of(ESetting.NotificationsEnabled,
                ESetting.ProvisioningState));

        mNotificationCallLog = new NotificationCallLog(mAppContext, iAccounts,
                mNotificationManager,
                BriaGraph.INSTANCE.getCallLogRepo(),
                BriaGraph.INSTANCE.getPttCallLog(),
                BriaGraph.INSTANCE.getRxSettings(),
                BriaGraph.INSTANCE.getPushToTalk());

        mNotificationRemoteDebug = new NotificationRemoteDebug(mAppContext,
                mNotificationManager,
                BriaGraph.INSTANCE.getRemoteDebugController(),
                mSettings);

        mNotificationCallReminder = new NotificationCallReminder(mAppContext,
                mSettings,
                mNotificationManager,
                BriaGraph.INSTANCE.getCallReminders(),
                mBrandColors);

        mNotificationInCall = new NotificationInCall(mAppContext,
                mSettings,
                BriaGraph.INSTANCE.getPhoneCtrl(),
                mNotificationManager,
                mBrandColors );

        mNotificationIncomingCall = new NotificationIncomingCall(mAppContext,
                iAccounts,
                mNotificationManager,
                ownPresenceManager,
                BriaGraph.INSTANCE.getPhoneCtrl(),
                mBrandColors,
                BriaGraph.INSTANCE.getSystemServices());

        mNotificationMessages = new NotificationMessages(mAppContext,
                mSettings,
                mNotificationManager,
                ownPresenceManager,
                ownPresenceRepository,
                chatApi,
                imData,
                mBrandColors,
                BriaGraph.INSTANCE.getImExecutorService(),
                BriaGraph.INSTANCE.getPhoneCtrl(),
                BriaGraph.INSTANCE.getBuddies());

        mNotificationChatRoom = new NotificationChatRoom(mAppContext,
                mSettings,
                BriaGraph.INSTANCE.getAccounts(),
                mNotificationManager,
                ownPresenceManager,
                ownPresenceRepository,
                chatApi,
                imData,
                mBrandColors,
                BriaGraph.INSTANCE.getImExecutorService(),
                BriaGraph.INSTANCE.getPhoneCtrl(),
                BriaGraph.INSTANCE.getXmppBuddies(),
                BriaGraph.INSTANCE.getXmppBuddyNameFormatter());

        mNotificationFileTransfer = new NotificationFileTransfer(mAppContext,
                mNotificationManager,
                ownPresenceManager,
                ownPresenceRepository,
                chatApi,
                imData,
                mBrandColors);
        // Runs setup once now; it returns at once while notifications are disabled, and
        // onSettingsChanged runs it again when they are switched on.
        setupNotifications();

        // Each locale signal re-runs setupNotifications. An error ends the stream under RxJava
        // rules and is passed to CrashInDebug instead of being thrown, so later locale changes no
        // longer trigger setup.
        mLocaleChangeDisposable = localeChangedObservable.getRxObservable().subscribe(localeChangedSignal -> setupNotifications(), localeChangedError -> CrashInDebug.with(NotificationsHandler.TAG, localeChangedError));
    }

    /**
     * Order matters: the locale subscription is dropped first so no setup can run mid-teardown,
     * then posted notifications are cancelled and this observer detached before each sub-handler
     * is destroyed. Using the handler after this call is not supported, since the sub-handlers are
     * already destroyed.
     */
    public void destroy() {
        Log.d(TAG, "die: Destroying NotificationHandler");

        if (mControllersDisposable != null && !mControllersDisposable.isDisposed()) {
            mControllersDisposable.dispose();
            mControllersDisposable = null;
        }

        if (mLocaleChangeDisposable != null) {
            mLocaleChangeDisposable.dispose();
            mLocaleChangeDisposable = null;
        }

        // Cancels everything posted before the sub-handlers go away.
        NotificationHelper.cancelNotifications(mNotificationManager);
        mSettings.detachObserver(this);
        mNotificationCallLog.destroy();
        mNotificationCallReminder.destroy();
        mNotificationRemoteDebug.destroy();
        mNotificationInCall.destroy();
        mNotificationIncomingCall.destroy();
        mNotificationMessages.destroy();
        mNotificationChatRoom.destroy();
        mNotificationFileTransfer.destroy();
        Log.d(TAG, "die: Destroyed NotificationHandler");
    }

    @Override
    public void onSettingsChanged(Set<ESetting> settings) {
        // Each setting is checked on its own, so a batch changing both settings handles both.
        // Turning notifications back on cancels nothing and calls setupNotifications here.
        if (settings.contains(ESetting.NotificationsEnabled)) {
            // Reads the current value instead of trusting the change set, so switching off cancels
            // every posted notification in one call.
            if (!mSettings.getBool(ESetting.NotificationsEnabled)) {
                NotificationHelper.cancelNotifications(mNotificationManager);
            } else {
                setupNotifications();
            }
        }
        if (settings.contains(ESetting.ProvisioningState)) {
            // Login state comes from the provisioning controller, not from mSettings. Only
            // LoggedOut cancels; any other state leaves notifications in place.
            if (BriaGraph.INSTANCE.getProvisioning().getLoginState() == EProvisioningState.LoggedOut) {
                Log.d(TAG, "onSettingsChanged: logged out - cancel notification");
                NotificationHelper.cancelNotifications(mNotificationManager);
            }
        }
    }

    /**
     * Public so it can be called from outside. With notifications off it does nothing; with them
     * on it sets up only the messages, chat room and file transfer handlers, in that order. The
     * call log, call reminder, remote debug and both call handlers are not touched here.
     */
    public void setupNotifications() {
        if (!mSettings.getBool(ESetting.NotificationsEnabled)) {
            return;
        }

        // notifications are on, setup them
        mNotificationMessages.setupNotification();
        mNotificationChatRoom.setupNotification();
        mNotificationFileTransfer.setupNotification();
    }

    /**
     * The same intent goes unchanged, in this order, to the call log, incoming call, messages,
     * chat room and file transfer handlers. The remote debug, call reminder and in-call handlers
     * are never given it.
     */
    public void handleActions(Intent intent) {
        mNotificationCallLog.handleAction(intent);
        mNotificationIncomingCall.handleAction(intent);
        mNotificationMessages.handleAction(intent);
        mNotificationChatRoom.handleAction(intent);
        mNotificationFileTransfer.handleAction(intent);
    }

    /**
     * Unlike destroy, this only cancels posted notifications: subscriptions, the settings observer
     * and the sub-handlers stay live, so a later locale change or settings switch can post
     * notifications again.
     */
    public void onShutdown() {
        NotificationHelper.cancelNotifications(mNotificationManager);
    }

    /**
     * The in-call handler is the only sub-handler exposed; the others are reached only through
     * this class's methods.
     */
    public final NotificationInCall getNotificationInCall() {
        return mNotificationInCall;
    }



}
