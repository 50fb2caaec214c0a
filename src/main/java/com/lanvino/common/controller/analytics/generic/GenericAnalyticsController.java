/*
 * Collects usage analytics for calls, instant messages, account registration, provisioning and
 * crashes into a local analytics database. It also posts an XML report built from that data to a
 * configured feedback server. The constructor attaches observers to the accounts, provisioning and
 * phone controllers, subscribes to message streams from both chat stores, and starts a one-minute
 * timer that drives onTock. Once the reporting period has passed, onTock purges rows of deleted
 * accounts and calls sendReport. sendReport builds the report in the background, posts it through
 * postToServer with retries, and after a 200 response clears the collected data and starts a new
 * period. destroy detaches the listeners and stops the timer.
 */
package com.lanvino.common.controller.analytics.generic;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.LruCache;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.roomdb.ChatId;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.phone.CallQuality;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.StringUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.counterpath.sdk.pb.Conversation;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class implements synchronization using timers.  We check every minute to see if enough time (AnalyticsReportingFrequency)
 * has elapsed since the last sync.  If AND ONLY IF this condition is true we send the report to server.
 *
 */
public class GenericAnalyticsController {
    private static final String TAG = "GenericAnalyticsController";
    /**
     * Lower bound, in seconds, for the reporting period read from settings. onTock raises smaller
     * configured values to this, so a collection period is never shorter than 21600 seconds (six
     * hours).
     */
    private static final int MIN_REPORTING_FREQ_IN_SEC = 21600;

    /**
     * Held by the background body of sendReport for the whole insert, template build and post
     * sequence. Periodic and after-call reports therefore never post at the same time, and data is
     * never reset while another report is being built.
     */
    private final ReentrantLock mSendReportLock = new ReentrantLock();
    /**
     * Holds the three chat-store subscriptions made in the constructor; destroy clears it, which
     * disposes each one.
     */
    private final CompositeDisposable mImDisposable = new CompositeDisposable();
    /**
     * Maps a chat or conversation id to its account id and holds at most 50 entries, so repeated
     * messages in the same chat skip a repository lookup. Both message subscriptions read and
     * write it; android.util.LruCache synchronizes its own methods.
     */
    private final LruCache<ChatId, String> mLruCache = new LruCache<>(50);

    /**
     * Misc-data key for the epoch-seconds time at which the current collection period began.
     * onTock compares it with now; initializeMiscData, onTock and resetAnalyticsData write it.
     */
    private final String DB_MISC_START_TIME = "startTime";
    private final ISettingsReader<ESetting> mSettingsCtrl;
    private final IAccounts mAccountsCtrl;
    private final IProvisioning mProvisioningCtrlActions;
    private final PhoneController mPhoneCtrl;
    private final IObservable<IPhoneCtrlObserver> mPhoneCtrlObservable;
    private final ImData mImData;
    private final AnalyticsDatabaseHelper mDbHelper;
    private final NetworkModule mNetworkModule;
    private final AnalyticsTemplateManager mTemplateManager;
    /**
     * Subscription to the one-minute timer, disposed in destroy.
     */
    private final Disposable mIntervalDisposable;

    /**
     * Held weakly so this long-lived controller does not keep the context reachable. Every use
     * calls get() at the moment it needs the context.
     */
    private WeakReference<Context> mContextRef;

    public GenericAnalyticsController(Context context, ISettingsReader<ESetting> settingsCtrl, IAccounts accountsCtrl,
                                      IProvisioning provisioningCtrlActions, PhoneController phoneCtrl,
                                      IObservable<IPhoneCtrlObserver> phoneCtrlObservable, NetworkModule networkModule, ImData imData) {
        Log.d(TAG, "GenericAnalyticsController ctor [start]");
        mContextRef = new WeakReference<>(context);
        mSettingsCtrl = settingsCtrl;
        mAccountsCtrl = accountsCtrl;
        mProvisioningCtrlActions = provisioningCtrlActions;
        mPhoneCtrl = phoneCtrl;
        mPhoneCtrlObservable = phoneCtrlObservable;
        mImData = imData;
        // The helper is built from the application context, not the passed context, and is shared
        // through getInstance; destroy releases it with destroyInstance.
        mDbHelper = AnalyticsDatabaseHelper.getInstance(context.getApplicationContext());
        // The template manager is given the same database helper, so the report it parses reads
        // the rows this class writes.
        mTemplateManager = AnalyticsTemplateManager.getInstance(mContextRef.get(), settingsCtrl, accountsCtrl, mDbHelper);
        mNetworkModule = networkModule;

        // Observers are attached before the timer starts, so registration, account and
        // provisioning events are recorded from construction on. Misc-data defaults are written
        // only on the first tick.
        mAccountsCtrl.attachStateObserver(mAccountsStateObserver);
        mAccountsCtrl.attachChangeObserver(mAccountsChangeObserver);
        mProvisioningCtrlActions.attachObserver(mProvisioningCtrlObserver);
        // Room-backed chat store: each added message is resolved to an account id and counted as
        // an incoming or outgoing IM. Work moves to the io scheduler because a cache miss reads
        // the chat room from the repository.
        mImDisposable.add(
                mImData.getChatRepo().getOnMessagesAddedObservable()
                        .observeOn(Schedulers.io())
                        .subscribe(added -> {
                                    for (Message message : added) {
                                        // The key pairs the chat id with its type, so the same
                                        // numeric id in different chat types maps to separate
                                        // cache entries.
                                        ChatId chatId = new ChatId(message.getChatId(), message.getChatType());
                                        String accountId = mLruCache.get(chatId);
                                        // On a cache miss, only chat-room messages are looked up.
                                        // For any other chat type that is not already cached,
                                        // accountId stays null and the message is not counted.
                                        if (accountId == null && message.getChatType() == ChatType.CHAT_ROOM) {
                                            ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(message.getChatId());
                                            if (chatRoom != null) {
                                                accountId = chatRoom.getAccountId();
                                                // Caching the account lets later messages in this
                                                // room skip the repository read until the entry is
                                                // evicted.
                                                mLruCache.put(chatId, accountId);
                                            }
                                        }

                                        // A room the repository no longer returns leaves accountId
                                        // null, and the message is dropped without error.
                                        if (accountId != null) {
                                            collectAnalyticsDataNewIM(accountId, message.isIncoming());
                                        }
                                    }
                                },
                                throwable -> {
                                    // Errors go to CrashInDebug. In RxJava an onError ends the
                                    // subscription, so later messages from this stream are no
                                    // longer counted.
                                    CrashInDebug.with(TAG, throwable);
                                }));
        // Legacy conversation store: the counting is the same as above, keyed with
        // ChatType.INVALID. There is no observeOn here, so the conversation lookup runs on
        // whichever thread emits.
        mImDisposable.add(
                mImData.getMessagesAdded()
                        .subscribe(
                                added -> {
                                    for (InstantMessageData message : added) {
                                        ChatId chatId = new ChatId(message.getConversationId(), ChatType.INVALID);
                                        String accountId = mLruCache.get(chatId);
                                        // Unlike the room path, any uncached conversation id is
                                        // looked up, whatever its kind.
                                        if (accountId == null){
                                            ImConversationData conversation = mImData.getConversationById(message.getConversationId());
                                            if ( conversation != null ) {
                                                accountId = conversation.getAccountId();
                                                mLruCache.put(chatId, accountId);
                                            }
                                        }

                                        if (accountId != null) {
                                            collectAnalyticsDataNewIM(accountId, message.isIncoming());
                                        }
                                    }
                                },
                                throwable -> {
                                    CrashInDebug.with(TAG, throwable);
                                }));
        mImDisposable.add(
                mImData.getConversationRemoved()
                        .subscribe(
                                removed -> {
                                    // Drops the cached account for a removed conversation, so a
                                    // later conversation reusing the id is looked up again instead
                                    // of mapping to the old account.
                                    String accountId = mLruCache.remove(new ChatId(removed.getId(), ChatType.INVALID));
                                },
                                throwable -> {
                                }));

        // Registered weakly; the mPhoneListener field keeps the listener alive for as long as this
        // controller lives.
        mPhoneCtrlObservable.attachWeakObserver(mPhoneListener);


        // The first emission arrives one minute after construction with count 0, then one follows
        // every minute. Ticks run on the io scheduler, so onTock's database work stays off the
        // main thread.
        mIntervalDisposable = Observable.interval(1, 1, TimeUnit.MINUTES, Schedulers.io())
                .subscribe(
                        _ignored -> onTock(_ignored),
                        _throwable -> CrashInDebug.with(TAG, _throwable));

        Log.d(TAG, "GenericAnalyticsController ctor [end]");
    }

    /**
     * Runs once a minute. Every early return leaves the data untouched, and the same checks repeat
     * on the next tick. A report is sent only when analytics is enabled, the user is logged in, a
     * username exists, a parseable start time is stored and the reporting period has elapsed since
     * it.
     */
    private void onTock(long count) {
        // The first tick writes the launch time and fills missing defaults before any other check,
        // so this runs even when analytics is disabled.
        if (count == 0) {
            initializeMiscData();
        }

        if (!isCallAnalyticsEnabled()) {
            // Do NOT go any further if we don't have this setting enabled.
            return;
        }

        if(mProvisioningCtrlActions.getLoginState() != EProvisioningState.LoggedIn)
        {
            Log.d(TAG, "User not logged in. State: " + mProvisioningCtrlActions.getLoginState());
            return;
        }
        String username = getUsername();
        if (TextUtils.isEmpty(username)) {
            Log.e(TAG, "Username is empty");
            return;
        }

        // Make sure there is a value for our last sync time.
        String startTimeSecondsFromEpochAsString = mDbHelper.getMiscDataValue(DB_MISC_START_TIME);
        // An empty or non-numeric stored value yields no value and takes the branch below.
        Optional<Long> oStartTimeInSeconds = StringUtils.tryParseLong(startTimeSecondsFromEpochAsString);
        if (!oStartTimeInSeconds.getHasValue()) {
            // Set the startTime now and check again on the next tick
            Log.d(TAG, "Invalid data in startTime: " + startTimeSecondsFromEpochAsString);
            // Stores now as the new start, so the period is measured from this tick instead of the
            // report being sent at once.
            mDbHelper.setMiscDataValue(DB_MISC_START_TIME, getSecondsFromEpochAsString(new Date()));
            return;
        }

        int reportingPeriodInSeconds = mSettingsCtrl.getInt(ESetting.AnalyticsReportingFrequency);

        // Example: a configured 3600 becomes 21600, while 43200 is kept as is.
        if(reportingPeriodInSeconds < MIN_REPORTING_FREQ_IN_SEC) {
            Log.d(TAG, "AnalyticsReportingFrequency set to: " + reportingPeriodInSeconds + " which is less than the minimum of: " + MIN_REPORTING_FREQ_IN_SEC +
                    ". Correcting.");
            reportingPeriodInSeconds = MIN_REPORTING_FREQ_IN_SEC;
        }

        Date now = new Date();
        long nowInSeconds = now.getTime() / 1000;

        // Example: with start 1,000,000 and period 21600, a report is sent once now reaches
        // 1,021,600 and held at 1,021,599. Only resetAnalyticsData moves the start time, after a
        // 200 response, so after a failed send every following tick tries again.
        if(nowInSeconds - oStartTimeInSeconds.getValue() >= reportingPeriodInSeconds) {
            Log.d(TAG, "All prerequisites met, now sending.");
            // Purging first keeps rows of accounts deleted from the app out of the report.
            // sendReport gets null data here, so only stored records are reported.
            purgeDeletedAccounts(username);
            sendReport(null, username);
        } else {
            Log.d(TAG, "Still not time for sync.  nowInSeconds: " + nowInSeconds + " lastSyncAtInSeconds: " + oStartTimeInSeconds.getValue() +
                    " reportingPeriodInSeconds: " + reportingPeriodInSeconds);
        }
    }

    /**
     * Detaches every observer attached in the constructor, ends the chat subscriptions and the
     * timer, and releases the shared database helper.
     */
    public void destroy() {
        mAccountsCtrl.detachStateObserver(mAccountsStateObserver);
        mAccountsCtrl.detachChangeObserver(mAccountsChangeObserver);
        mProvisioningCtrlActions.detachObserver(mProvisioningCtrlObserver);
        mPhoneCtrlObservable.detachObserver(mPhoneListener);
        // clear disposes the subscriptions but leaves the CompositeDisposable usable, unlike
        // dispose.
        mImDisposable.clear();
        AnalyticsDatabaseHelper.destroyInstance();

        if(mIntervalDisposable != null) {
            mIntervalDisposable.dispose();
        }
    }

    /**
     * A null date means now. Example: 12,345,678 ms since the epoch gives "12345", because the
     * division truncates.
     */
    public static String getSecondsFromEpochAsString(Date date) {
        if (date == null) {
            date = new Date();
        }
        return getSecondsFromEpochAsString(date.getTime());
    }

    private static String getSecondsFromEpochAsString(long milliseconds) {
        return String.valueOf(milliseconds / 1000);
    }

    /**
     * Counts failed registrations per account for the report.
     */
    private IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {
        @Override
        public void onStateChanged(Account account, ERegistrationState newState) {
            // Reads the account's own state rather than the newState argument, and counts only
            // failures that carry an error. The counter is keyed by account nickname and
            // provisioning username.
            if(account.getError() != null &&
                    account.getState() == ERegistrationState.RegistrationFailed) {
                mDbHelper.incAccountFailedRegs(account.getNickname(), getUsername());
            }
        }

        // Channel-level changes are not recorded.
        @Override
        public void onChannelStateChanged(Account account,	AbstractRegistrationManager.RegistrationChannelId channelId, IRegistrationChannelState oldState) { }
    };

    /**
     * Keeps the database's list of account rows for the current user in step with the app's
     * accounts.
     */
    private IAccountsChangeObserver mAccountsChangeObserver = new IAccountsChangeObserver() {
        @Override
        public void onAccountsChanged(AccountsChangeInfo changeInfo) {
            String username = getUsername();
            if (TextUtils.isEmpty(username)) {
                Log.e(TAG, "Username is empty");
                return;
            }

            // Temporary accounts are skipped in all three loops, so they never get or lose a row.
            // Removals are applied before additions.
            for(Account a : changeInfo.getRemovedAccounts()) {
                if(!a.isTemporary())
                    mDbHelper.deleteUserAccount(a.getNickname(), username);
            }
            for(Account a : changeInfo.getAddedAccounts()) {
                if(!a.isTemporary())
                    mDbHelper.insertUserAccountIfNotExist(a.getNickname(), username);
            }

            // Updated accounts go through the same insert-if-missing call as added ones, so an
            // updated account that has no row yet gets one.
            for(Account a : changeInfo.getUpdatedAccounts()) {
                if(!a.isTemporary())
                    mDbHelper.insertUserAccountIfNotExist(a.getNickname(), username);
            }
        }
    };

    /**
     * Counts provisioning outcomes in misc data and forwards them to the BI reporter.
     */
    private IProvisioningObserver mProvisioningCtrlObserver = new IProvisioningObserver() {
        @Override
        public void onProvisioningStateChanged() {
            // Each state-change notification that finds the controller logged in increments the
            // success counter, not only the transition into LoggedIn.
            if(mProvisioningCtrlActions.getLoginState() == EProvisioningState.LoggedIn) {
                mDbHelper.incMiscDataValue("successfulProvisionAttempts");

                // The success and error paths pass different codes to the BI reporter; their
                // meaning lies with BIAnalytics.
                BIAnalytics.get().reportProvisioningState(0);
            }
        }

        @Override
        public void onProvisioningError(ProvisioningError error) {
            // Each error notification counts as one failed attempt, whatever the error holds.
            mDbHelper.incMiscDataValue("failedProvisionAttempts");

            BIAnalytics.get().reportProvisioningState(2);
        }
    };

    /**
     * Each ended call is stored or sent through collectAnalyticsDataForCallEnded and is also
     * reported to the BI reporter. The BI report is made even when call analytics is disabled,
     * because that check sits inside the collector.
     */
    private IPhoneCtrlObserver mPhoneListener = new PhoneObserverAdapter() {
        @Override
        public void onCallEndedForAnalytics(CallData data, VideoData videoData, Conversation.ConversationStatistics conversationStats) {
            collectAnalyticsDataForCallEnded(data, videoData, conversationStats);
            BIAnalytics.get().reportCallEnd(data);
        }
    };

    /**
     * Builds one call record as name/value pairs, then either sends it at once or stores it for
     * the periodic report. It is synchronized on this, like the crash counter, so overlapping
     * call-end notifications build their records one at a time.
     */
    private synchronized void collectAnalyticsDataForCallEnded(CallData data, VideoData videoData, Conversation.ConversationStatistics conversationStats) {
        if (!isCallAnalyticsEnabled()) {
            // Do NOT go any further if we don't have this setting enabled.
            return;
        }
        // Do NOT go any further for VCCS calls
        if(data.isVccsCall()){
            return;
        }

        String username = getUsername();
        if (TextUtils.isEmpty(username)) {
            Log.e(TAG, "No provisioning username");
            return;
        }

        Log.d(TAG, "collectAnalyticsDataForCallEnded");

        AnalyticsDO analyticsData = new AnalyticsDO();
        analyticsData.setValue("userName", username);
        analyticsData.setValue("accountId", data.getAccountNickname());
        // The start timestamp is treated as milliseconds and stored as epoch seconds.
        analyticsData.setValue("callStart", getSecondsFromEpochAsString(data.getCallStartTimestamp()));

        long callDurationSeconds = 0;
        // Duration counts from answer, not from start, so an unanswered call with a zero answer
        // timestamp gets 0. Example: answer at 10,000 ms and disconnect at 75,500 ms gives 65
        // seconds, with the half second truncated.
        if (data.getCallAnswerTimestamp() > 0) {
            callDurationSeconds = (data.getCallDisconnectTimestamp() - data.getCallAnswerTimestamp()) / 1000;
        }
        analyticsData.setValue("callDuration", String.valueOf(callDurationSeconds));
        analyticsData.setValue("incoming", data.getDirection() == 1);
        // A call counts as successful on status 200, or on status 0 when it lasted at least one
        // whole second. A status-0 call under one second counts as failed.
        analyticsData.setValue("callSuccessful", (data.getStatusCode() == 200) || (data.getStatusCode() == 0 && callDurationSeconds > 0));

        // Status codes of 300 and above are stored as numbers, such as 486; lower codes store an
        // empty string, which the skip check below relies on.
        Object codeValue = data.getStatusCode() >= 300 ? data.getStatusCode() : "";
        analyticsData.setValue("failedDialedCallReason", codeValue);

        // Count the digits dialed for outgoing calls
        String contact = data.getRemoteUser();
        int digits = 0;
        // Only direction 0 is counted; the other direction leaves 0. Example: "+1 (555) 010-2000"
        // counts 11 digits, ignoring the symbols and spaces.
        if (data.getDirection() == 0) {
            int len = contact.length();
            for (int i = 0; i < len; i++) {
                if (Character.isDigit(contact.charAt(i))) {
                    ++digits;
                }
            }
        }

        String audioCodec = data.getAnalyticsData().getAudioCodec();
        String videoCodec = data.getAnalyticsData().getVideoCodec();

        analyticsData.setValue("numDigitsDialed", digits);
        analyticsData.setValue("callTransfer", data.getTransferStatus() != 0);
        analyticsData.setValue("localConference", data.getAnalyticsData().wasInConference());
        // Derived only from the conference flag: "3" when the call was in a local conference,
        // otherwise "0".
        analyticsData.setValue("maxConferenceParticipants", data.getAnalyticsData().wasInConference() ? "3" : "0");
        analyticsData.setValue("videoConference", "false");

        // The same audio codec is written for both directions, and the video codec is reused the
        // same way below.
        analyticsData.setValue("audioInCodec", audioCodec);
        analyticsData.setValue("audioOutCodec", audioCodec);
        analyticsData.setValue("mediaEncryption", data.getIsAudioEncrypted() ? "SRTP" : "None");
        analyticsData.setValue("recordedCall", data.isCallRecorded());

        // Only Bluetooth output sets a value; any other output leaves bluetoothDevice absent from
        // the record.
        switch(mPhoneCtrl.getPhoneAudioOutput()) {
            case eBluetooth: {
                analyticsData.setValue("bluetoothDevice", "headset");
                break;
            }
            default:
                break;
        }

        // Without statistics, neither the video fields nor the quality flag are written. Video
        // fields also need video data and at least one video channel, and only channel 0 is read.
        if (conversationStats != null) {

            // Determine if user enabled video
            if (videoData != null &&
                    conversationStats.getVideoChannelsCount() > 0) {
                analyticsData.setValue("videoOutDevice", videoData.getCameraFacing() == VideoData.ECameraFacing.Front ?
                        "front camera" : "rear camera");
                analyticsData.setValue("videoOutCodec", videoCodec);
                analyticsData.setValue("videoInCodec", videoCodec);

                // Determine out video resolutions
                Conversation.ConversationStatistics.VideoStatistics videoStats = conversationStats.getVideoChannels(0);
                int encoderWidth = videoStats.getEncoder().getWidth();
                int encoderHeight = videoStats.getEncoder().getHeight();
                analyticsData.setValue("videoOutWidth", encoderWidth);
                analyticsData.setValue("videoOutHeight", encoderHeight);
                // A width equal to the height counts as portrait; the incoming layout below
                // follows the same rule.
                analyticsData.setValue("videoOutLayout", encoderWidth > encoderHeight ? "landscape" : "portrait");

                // Determine in video resolutions
                int decoderWidth = videoStats.getDecoder().getWidth();
                int decoderHeight = videoStats.getDecoder().getHeight();
                analyticsData.setValue("videoInWidth", decoderWidth);
                analyticsData.setValue("videoInHeight", decoderHeight);
                analyticsData.setValue("videoInLayout", decoderWidth > decoderHeight ? "landscape" : "portrait");
            }

            // True only when the SDK's call quality equals the SDK value of CallQuality.Poor.
            analyticsData.setValue("poorNetworkQualityIndicated", conversationStats.getNano().callQuality == CallQuality.Poor.getSdkValue());
        }
        analyticsData.setValue("oneWayAudio", data.getAnalyticsData().isOneWayAudio());


        // Maps the connection to one of four labels: 4G only for e4G, 3G for every other mobile
        // subtype including unlisted ones, WIFI, or NONE for anything else.
        INetworkObserver.ENetworkType cellNet = mNetworkModule.getConnectionType();
        switch(cellNet) {
            case MOBILE:{
                INetworkObserver.EMobileType cellType = mNetworkModule.getCellModeType();
                Log.i(TAG, "collectAnalyticsData cell network type: " + cellType);
                // Default to 3G
                analyticsData.setValue("dataNetworkType", "3G");
                // The default written just above already guarantees a mobile label; every branch
                // except e4G writes 3G again.
                switch(cellType) {
                    case e3G:
                        analyticsData.setValue("dataNetworkType", "3G");
                        break;
                    case e4G:
                        analyticsData.setValue("dataNetworkType", "4G");
                        break;
                    case e3_5G:
                        analyticsData.setValue("dataNetworkType", "3G");
                        break;
                    case e3_75G:
                        analyticsData.setValue("dataNetworkType", "3G");
                        break;
                    case eEvDoA:
                        analyticsData.setValue("dataNetworkType", "3G");
                        break;
                    case eEvDo0:
                        analyticsData.setValue("dataNetworkType", "3G");
                        break;
                    default:
                        analyticsData.setValue("dataNetworkType", "3G");
                        break;
                }
                break;
            }
            case WIFI: {
                Log.i(TAG, "collectAnalyticsData cell network type: wifi ");
                analyticsData.setValue("dataNetworkType", "WIFI");
                break;
            }
            default:
                Log.e(TAG, "collectAnalyticsData cell unknown network type");
                analyticsData.setValue("dataNetworkType", "NONE");
        }

        analyticsData.setValue("networkIpChange", data.getAnalyticsData().isNetworkAddressChanged());

        String report = data.getAnalyticsData().getVQmonReport();
        // Trimming is used only for the emptiness test; the untrimmed report is what gets stored.
        if(!TextUtils.isEmpty(report.trim())) {
            analyticsData.setValue("vqmReport", report);
        }

        // The record is dropped only when all three conditions hold. Example: a call with status
        // 486, no codec and zero duration is still kept because its failure reason is set.
        if(TextUtils.isEmpty(analyticsData.getValue("audioInCodec")) &&
                TextUtils.equals(analyticsData.getValue("callDuration"), "0") &&
                TextUtils.isEmpty(analyticsData.getValue("failedDialedCallReason")) )
        {
            // If there is no audioCodec data, and there was no failed call
            // and the callDuration was 0, don't save or send report
            Log.d(TAG, "collectAnalyticsData - no audioCodec data, callDuration is 0 and no failedDialedCallReason, skip save/send report");
            return;
        }

        // When sending after each call, sendReport stores this record under its lock before
        // posting the full report. Otherwise the record waits in the database for the periodic
        // report.
        boolean callAnalyticsSend = mSettingsCtrl.getBool(ESetting.AnalyticsSendAfterCallEnabled);
        if(callAnalyticsSend) {
            sendReport(analyticsData, username);
        } else {
            mDbHelper.insertCall(analyticsData);
        }
    }

    /**
     * Counts one incoming or outgoing IM on an account row. Unlike the call and crash collectors
     * it is not synchronized; the message subscriptions call it.
     */
    private void collectAnalyticsDataNewIM(String accountId, boolean isIncoming) {
        if (!isCallAnalyticsEnabled()) {
            // Do NOT go any further if we don't have this setting enabled.
            return;
        }
        try {
            String username = getUsername();
            if (TextUtils.isEmpty(username)) {
                return;
            }

            // Map the accountId to the nickname of a matching account.
            // Note: the account's username holds only the part before '@',
            // so only that part of the address is compared.
            boolean found = false;
            List<Account> accounts = mAccountsCtrl.getAccounts();
            for (Account account : accounts) {
                String accountUsername = account.getStr(EAccountSetting.UserName);
                if (accountUsername.contentEquals(username.substring(0, username.indexOf("@") > -1 ? username.indexOf("@") : username.length()))) {
                    found = true;
                    accountId = account.getNickname();
                    break;
                }
            }

            // Fallback: matches on the local part of the given account id. Ids without '@' are
            // skipped and left unchanged; if no account matches, the raw id becomes the row key.
            if (!found) {
                for (Account account : accounts) {
                    String accountUsername = account.getStr(EAccountSetting.UserName);
                    int atIndex = accountId.indexOf("@");
                    if (atIndex > -1) {
                        if (accountUsername.contentEquals(accountId.substring(0, atIndex))) {
                            accountId = account.getNickname();
                            break;
                        }
                    }
                }
            }

            if (isIncoming) {
                mDbHelper.incAccountIncomingIMs(accountId, username);
            } else {
                mDbHelper.incAccountOutgoingIMs(accountId, username);
            }
        }catch (Exception exception){
            // Any exception stops counting this message and goes to CrashInDebug instead of
            // reaching the calling subscription, so the stream keeps running.
            CrashInDebug.with(TAG, exception);
        }

    }

    /* External API, to be called by the rest of the app*/
    public synchronized void collectAnalyticsDataApplicationCrash() {
        if (!isCallAnalyticsEnabled()) {
            // Do NOT go any further if we don't have this setting enabled.
            return;
        }
        Log.d(TAG, "collectAnalyticsDataApplicationCrash");

        // The crash counter is zeroed by resetAnalyticsData after a successful report, so it
        // counts crashes per period.
        mDbHelper.incMiscDataValue("numCrashes");
    }

    /**
     * Called only on the first tick. clientLaunchTime is overwritten on each launch, while the
     * other keys are written only when empty, so counters and the period start survive restarts.
     */
    private void initializeMiscData() {

        Log.d(TAG, "Initializing misc data");
        // Initialize misc data if not set
        String nowSeconds = getSecondsFromEpochAsString(new Date());
        mDbHelper.setMiscDataValue("clientLaunchTime", nowSeconds);

        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("installationDate"))) {
            mDbHelper.setMiscDataValue("installationDate", nowSeconds);
        }
        // A fresh install therefore starts its first period at the first tick, one minute after
        // construction.
        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue(DB_MISC_START_TIME))) {
            mDbHelper.setMiscDataValue(DB_MISC_START_TIME, nowSeconds);
        }
        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("successfulProvisionAttempts"))) {
            mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
        }
        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("failedProvisionAttempts"))) {
            mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
        }

        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("numCrashes"))) {
            mDbHelper.setMiscDataValue("numCrashes", "0");
        }
    }

    /**
     * Helper method to remove inactive accounts, i.e. accounts which still exist in the db, but have been deleted from the app
     */
    private void purgeDeletedAccounts(String userName) {
        // first get all the accounts which currently exist in our local database
        List<String> nicknames = mDbHelper.getAllAccountNicknamesForUser(userName);

        // iterate through all the accounts and see whether the account still exists in the core controller;
        // if not, then it means it no longer exists in the client, so it can be deleted
        for(String nickname : nicknames)
        {
            // The lookup is by nickname, the same key every account-row call in this class uses.
            Account account = mAccountsCtrl.getAccountByNickname(nickname);
            if(account == null) {
                mDbHelper.deleteUserAccount(nickname, userName);
            }
        }
    }

    /**
     * Runs the report on an AsyncTask; analyticsData is null for the periodic report. The username
     * is checked on the caller's thread, and onPostExecute does nothing with the boolean result.
     */
    private void sendReport(final AnalyticsDO analyticsData, final String username) {
        if (TextUtils.isEmpty(username)) {
            Log.e(TAG, "Username is empty");
            return;
        }
        new AsyncTask<AnalyticsDO, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(AnalyticsDO... params) {
                boolean result = false;
                try {
                    Log.d(TAG, "sendReport - acquiring sendReport lock");
                    // tryLock() takes a free lock without waiting; otherwise the task waits up to
                    // 30 seconds. On timeout this report is abandoned and the database is not
                    // touched.
                    if (mSendReportLock.tryLock() || mSendReportLock.tryLock(30, TimeUnit.SECONDS)) {
                        Log.d(TAG, "sendReport - sendReport lock acquired");

                        // at this point the current request becomes the owner of the sendReport lock,
                        // so there will be none other request running simultaneously

                        // if there is any call data supplied, save it to database first
                        if (params != null && params.length > 0 && params[0] != null) {
                            // execute(analyticsData) passes a one-element array whose element is
                            // null for periodic reports, which is why params[0] is checked.
                            mDbHelper.insertCall(params[0]);
                        }

                        // create the report template
                        Log.d(TAG, "sendReport - parse template");
                        // Passed to the template manager as the entry limit for this report.
                        int maxEntries = 100;
                        String reportTemplateInstance = mTemplateManager.parseTemplate(mContextRef.get(), maxEntries, username);

                        if (TextUtils.isEmpty(reportTemplateInstance)) {
                            Log.e(TAG, "sendReport error - unexpected case: analytics report is null/empty");
                            return false;
                        }

                        Log.d(TAG, "sendReport - created report: " + reportTemplateInstance);

                        // send the report to our server
                        int maxAttemptCount = 3;
                        int attempt = 1;
                        boolean tryAgain;
                        // Posts at most three times, with no delay between attempts. Example: 403
                        // three times runs attempts 1, 2 and 3, then ++attempt makes 4 and the
                        // loop ends with false and all data kept.
                        do {
                            Log.d(TAG, "sendReport - send report to server" +
                                    (attempt > 1 ? ", attempt No " + attempt : ""));
                            int code = postToServer(reportTemplateInstance);
                            switch (code) {
                                // Only a 200 clears the collected data and restarts the period.
                                case HttpURLConnection.HTTP_OK:
                                    Log.d(TAG, "sendReport - success, reset all analytics data");
                                    result = true;
                                    tryAgain = false;
                                    resetAnalyticsData(username);
                                    break;
                                case HttpURLConnection.HTTP_FORBIDDEN:
                                // These codes retry immediately and keep all data if every attempt
                                // fails.
                                case HttpURLConnection.HTTP_UNAVAILABLE:
                                case HttpURLConnection.HTTP_UNAUTHORIZED:
                                    Log.w(TAG, "sendReport error - code: " + code +
                                            (attempt < maxAttemptCount ? " trying again" : ""));
                                    tryAgain = true;
                                    break;
                                case HttpURLConnection.HTTP_ENTITY_TOO_LARGE: // post is too large
                                case HttpURLConnection.HTTP_BAD_REQUEST:
                                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                    // For these codes the stored call records are deleted. Account
                                    // data, counters and the start time stay, so a later tick
                                    // posts again without the calls.
                                    result = false; // need to flush all the data in this case
                                    tryAgain = false;
                                    Log.w(TAG, "sendReport error - code: " + code + " flushing all call data");
                                    mDbHelper.deleteAllUserCalls(username);
                                    break;
                                default:
                                    // This also covers -1 from postToServer on an exception.
                                    // Nothing is deleted, and a later tick tries again once the
                                    // period has elapsed.
                                    Log.w(TAG, "sendReport error - code: " + code + " unexpected case, unknown error code");
                                    result = false; // unknown error code, try again later
                                    tryAgain = false;
                                    break;
                            }
                        } while (tryAgain && ++attempt <= maxAttemptCount);
                    } else {
                        Log.d(TAG, "sendReport - sendReport lock failed, abort report sending");
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the 30-second wait ends the task with false.
                    Log.d(TAG, "sendReport - InterruptedException", e);
                } finally {
                    // Checked because the lock may never have been taken; unlocking an unheld
                    // ReentrantLock throws IllegalMonitorStateException.
                    if (mSendReportLock.isHeldByCurrentThread()) {
                        Log.d(TAG, "sendReport - releasing sendReport lock");
                        mSendReportLock.unlock();
                        Log.d(TAG, "sendReport - sendReport lock released");
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
            }
        }.execute(analyticsData);
    }


    /**
     * Posts the XML report and returns the HTTP status code, or -1 for empty input or any
     * exception.
     */
    private int postToServer(String xmlData) {
        int httpResponseCode = -1;
        if (TextUtils.isEmpty(xmlData)) {
            Log.e(TAG, "postToServer error - unexpected case, analytics report is null/empty");
            return httpResponseCode;
        }

        CpcHttpConnection connection = null;
        try {
            String feedbackUrl = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPostUrl);
            String feedbackUsername = mSettingsCtrl.getStr(ESetting.VQmonFeedbackUsername);
            String feedbackPassword = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPassword);
            String userAgent = LocalString.getBrandedString(mContextRef.get(), mSettingsCtrl.getStr(ESetting.HttpUserAgent));

            // The query carries the app name, the provisioning username, a random eight-hex-digit
            // token in upper case and a hashed device id.
            HashMap<String, String> parameters = new HashMap<>(4);
            parameters.put("app", Utils.Build.getApplicationName(mContextRef.get()));
            parameters.put("user", mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
            parameters.put("token", Utils.Text.makeRandomHex(8).toUpperCase(Locale.getDefault()));
            parameters.put("device", Utils.System.getHashedDeviceId(mContextRef.get()));
            String query = HttpBasicUtility.getQuery(parameters);
            String formattedFeedbackUrl = feedbackUrl + "?" + query;
            URL serviceURL = new URL(formattedFeedbackUrl);

            // At most two passes. The first posts without credentials and derives an authorization
            // header from that response. If a header comes back, the second pass reposts with it
            // and returns its status; if none comes back, the first pass returns its own status.
            boolean doAuth = true;
            String authorizationRequest = "";
            do {
                Log.d(TAG, "postToServer - authorization: " +
                        (doAuth ? "start" : "complete"));

                // Handles Client Authentication:
                if (connection != null) {
                    connection.disconnect();
                }
                // Each pass opens a fresh connection, closing the previous one first.
                connection = Factories.getHttpClientFactory().newHttpConnection(serviceURL);

                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestProperty("Accept", "text/plain");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Content-Type", "application/xml");
                connection.setRequestProperty("Expect", "100-continue");
                // Content-Length is the byte count of the report in the platform default charset.
                connection.setRequestProperty("Content-Length", String.valueOf(xmlData.getBytes(Charset.defaultCharset()).length));
                if (!TextUtils.isEmpty(authorizationRequest)) {
                    connection.setRequestProperty("authorization", authorizationRequest);
                }

                connection.setDoInput(true);
                connection.setDoOutput(true);

                // The body is written before connect() and is written again on the authorized
                // pass.
                HttpBasicUtility.writeToOutputStream(new BufferedOutputStream(connection.getOutputStream()), xmlData);

                // trying to retrieve the response data
                connection.connect();
                if (doAuth) {
                    // Built from the first response together with the configured feedback username
                    // and password.
                    authorizationRequest = HttpBasicUtility.getAuthorizationRequest(connection, feedbackUsername, feedbackPassword);
                    if (TextUtils.isEmpty(authorizationRequest)) {
                        Log.e(TAG, "postToServer - authorization: authorizationRequest is null or empty! Seems something went wrong on server side...");
                    } else {
                        // retry post after auth data is got
                        doAuth = false;
                        continue;
                    }
                }
                // The status is stored before the body is read, so if reading the body throws, the
                // catch still returns the real status code.
                httpResponseCode = connection.getResponseCode();
                String response = HttpBasicUtility.readFromInputStream(connection.getInputStream());
                Log.d(TAG, "postToServer - response code is " + httpResponseCode + "; " + response);
                break;
            } while (true);
        } catch (Exception ex) {
            Log.e(TAG, "postToServer error: " + ex.getMessage(), ex);
        } finally {
            // Runs on every path, including exceptions, so the last connection opened is always
            // disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return httpResponseCode;
    }


    /**
     * Called only after a 200 response, while the send lock is held. It clears this user's account
     * counters and call records, zeroes the misc counters and starts a new period;
     * installationDate and clientLaunchTime are kept.
     */
    private void resetAnalyticsData(String username) {
        // reset the misc data
        mDbHelper.resetUserAccData(username);
        mDbHelper.deleteAllUserCalls(username);
        mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
        mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
        mDbHelper.setMiscDataValue("numCrashes", "0");

        // Set the new start time for the new analytics data gathering interval
        mDbHelper.setMiscDataValue(DB_MISC_START_TIME, getSecondsFromEpochAsString(new Date()));
    }

    /**
     * The provisioning username keys every database row in this class; an empty value stops
     * onTock, the collectors and sendReport.
     */
    private String getUsername() {
        return mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
    }

    /**
     * Same test as the instance method, for callers without a controller; both settings must be
     * true.
     */
    public static boolean isCallAnalyticsEnabled(ISettingsReader<ESetting> settingsCtrl) {
        return settingsCtrl.getBool(ESetting.FeatureAnalytics) && settingsCtrl.getBool(ESetting.EnableAnalytics);
    }

    /**
     * Read on every call, so a change to either setting takes effect at the next collector call or
     * tick without rebuilding the controller.
     */
    private boolean isCallAnalyticsEnabled() {
        return mSettingsCtrl.getBool(ESetting.FeatureAnalytics) && mSettingsCtrl.getBool(ESetting.EnableAnalytics);
    }

}
