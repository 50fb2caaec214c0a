/*
 * Builds, updates and removes Android notifications for unread one-to-one IM, SMS and group-chat
 * messages, and handles the reply, mark-as-read, snooze and dismiss intents those notifications
 * send back. Changes from ImData and its chat repository, unread-counter changes, own-presence
 * changes and settings changes all lead into updateUnreadMessagesNotification, which loads unread,
 * not-swiped messages on an io thread and passes them to rearrangeMessages. On API 24 and above
 * rearrangeMessages groups messages per conversation, diffs them against the three
 * mCurrent*NotificationMap snapshots, cancels vanished conversations, reposts new or changed ones
 * through processingIM or processingGroupChatIM, and keeps the IM and SMS group summaries in step.
 * Below API 24 it posts one combined inbox notification per type instead.
 * mCurrentMessageIdsNotificationMap links each posted notification id to the message ids it shows,
 * so a swipe-dismiss can flag exactly those messages as swiped.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.SendMessageResult;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.storiodb.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.im.util.ImHelper;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.EPresenceStatus;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.OwnPresenceRepository;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.branding.BrandColors;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.EmoticonUtils;
import com.lanvino.common.util.Log;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import static com.lanvino.common.notification.NotificationId.GROUP_SUMMARY_ID_IM;
import static com.lanvino.common.notification.NotificationId.GROUP_SUMMARY_ID_SMS;
import static com.lanvino.common.notification.NotificationId.REPLY_STATUS_ID;

/**
 *     This class is used for all chat stuff notification.
 *     It uses two types of notifications:
 *      1) summary notification - adds into SDK_INT >= 24
 *      2) chat notification
 */
public class NotificationMessages {

    private static final String TAG = "NotificationMessages";

    /**
     * Keys for the Bundle that processingIM turns into a Person with Person.fromBundle; they have
     * to match the key names androidx Person reads, otherwise the name, icon or flags come back
     * empty.
     */
    private static final String ICON_KEY = "icon";
    private static final String IS_BOT_KEY = "isBot";
    private static final String IS_IMPORTANT_KEY = "isImportant";
    private static final String NAME_KEY = "name";
    /**
     * Extra keys shared by the PendingIntents built here and by handleAction, which reads them
     * back; renaming one side without the other makes handleAction fall back to its default values
     * (0, 0L or false).
     */
    private static final String NOTIFICATION_MARK_AS_READ_EXTRA = "NOTIFICATION_MARK_AS_READ_EXTRA";
    private static final String NOTIFICATION_KEY_TEXT_REPLY = "notification_key_text_reply";
    private static final String NOTIFICATION_SNOOZE_EXTRA = "NOTIFICATION_SNOOZE_EXTRA";
    private static final String NOTIFICATION_SNOOZE_IM_TEXT_EXTRA = "NOTIFICATION_SNOOZE_IM_TEXT_EXTRA";
    private static final String NOTIFICATION_SNOOZE_IS_GROUP_CHAT = "NOTIFICATION_SNOOZE_IS_GROUP_CHAT";
    private static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final Settings mSettings;
    private final ChatApi mChatApi;
    private final PhoneController mPhoneController;
    private final BrandColors mBrandColors;
    private final Executor mImExecutorService;
    private final Buddies mBuddies;
    private final CompositeDisposable mCompositeDisposable;
    /**
     * Not final and null-checked in setupNotification and the counter subscription, although the
     * constructor reads it without a check.
     */
    private ImData mImData;
    private final OwnPresenceManager mOwnPresenceManager;
    private final OwnPresenceRepository mOwnPresenceRepository;
    /**
     * Last known number of unread one-to-one messages: seeded in the constructor, refreshed at the
     * end of every rearrangeMessages pass, and compared with fresh counts to decide whether a
     * repost plays sound.
     */
    private int mUnreadCount = 0;
    /**
     * Per-conversation messages that were last posted on API 24 and above. rearrangeMessages
     * replaces these maps with new instances instead of editing them, so each pass diffs against
     * the previous pass; clearMessagesFromCurrentMap edits them from the executor thread, hence
     * the concurrent type.
     */
    private ConcurrentHashMap<Long, List<MessageNotificationData>> mCurrentImNotificationMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, List<MessageNotificationData>> mCurrentSmsNotificationMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, List<MessageNotificationData>> mCurrentGroupChatNotificationMap = new ConcurrentHashMap<>();
    /**
     * Maps a posted notification id to the message ids shown in it. The dismiss handler reads it
     * to mark those messages as swiped, and the remove paths drop entries when a notification goes
     * away.
     */
    private ConcurrentHashMap<Integer, ArrayList<Long>> mCurrentMessageIdsNotificationMap = new ConcurrentHashMap<>();

    /**
     * Bound to the main looper, so the delayed snooze reposts and the reply-status cancel run on
     * the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Each snooze call overwrites this reference, so destroy can remove only the most recently
     * scheduled snooze repost.
     */
    private Runnable mSnoozeRunnable;

    /**
     * Detaches the settings, owner and presence observers, drops the pending snooze and disposes
     * every Rx subscription. A disposed CompositeDisposable disposes anything added later, so a
     * later updateUnreadMessagesNotification or listenImDataObservables call on this instance no
     * longer delivers results.
     */
    void destroy() {
        mSettings.detachOwnerObserver(mSettingsOwnerObserver);
        mSettings.detachObserver(mSettingsObserver);
        mOwnPresenceManager.getObservable().detachObserver(mSelfPresenceUpdateObserver);
        mHandler.removeCallbacks(mSnoozeRunnable);
        mCompositeDisposable.dispose();
    }

    NotificationMessages(Context appContext,
                         Settings settings,
                         NotificationManagerCompat notificationManager,
                         OwnPresenceManager ownPresenceManager,
                         OwnPresenceRepository ownPresenceRepository,
                         ChatApi chatApi,
                         ImData imData,
                         BrandColors brandColors,
                         Executor imExecutorService,
                         PhoneController phoneController,
                         Buddies buddies) {
        mAppContext = appContext;
        mNotificationManager = notificationManager;
        mImData = imData;
        mOwnPresenceManager = ownPresenceManager;
        mOwnPresenceRepository = ownPresenceRepository;
        mChatApi = chatApi;
        mBrandColors = brandColors;
        mImExecutorService = imExecutorService;
        mSettings = settings;
        mPhoneController = phoneController;
        mBuddies = buddies;
        // Baseline for the rising-count check in the counter subscription and in the below-24
        // branch of rearrangeMessages.
        mUnreadCount = imData.getNumberOfOneToOneUnreadMessages();
        // Must be created before listenImDataObservables, which clears it and adds three
        // subscriptions to it.
        mCompositeDisposable = new CompositeDisposable();
        listenImDataObservables();

        // Notification channels and channel groups exist only from API 26; on older versions the
        // builders ignore the channel id and the sound comes from the builder itself.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = mAppContext.getString(R.string.tNotificationChannelGroupMessages);
            NotificationChannelGroup groupChannel = new NotificationChannelGroup("MESSAGING_GROUP_ID", channelName);
            mNotificationManager.createNotificationChannelGroup(groupChannel);

            // Deletes the channels with these three ids so they no longer appear in system
            // settings; since Android fixes a channel's sound and importance once it is created,
            // new behaviour needs a new channel id such as the one created below.
            mNotificationManager.deleteNotificationChannel("im_channel_id");
            mNotificationManager.deleteNotificationChannel("im_channel_id_updated");
            mNotificationManager.deleteNotificationChannel("im_summary_channel_id");

            // Low-importance channel used while a call is incoming and for the short reply-status
            // notification, so those posts do not make a heads-up or sound.
            NotificationChannel silentChannel = new NotificationChannel(
                    "silent_channel_id",
                    mAppContext.getString(R.string.tSilentRingtone),
                    NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(silentChannel);

            // High-importance channel used by every message and summary notification when no call
            // is incoming; vibration, lights and the im_sound raw resource are set on the channel
            // because on API 26 and above the channel, not the builder, decides how the
            // notification alerts.
            NotificationChannel imUnreadChannel = new NotificationChannel(
                    "im_channel_id_updated_updated",
                    mAppContext.getString(R.string.tNotificationChannelSummaryMessagesTitle),
                    NotificationManager.IMPORTANCE_HIGH);
            imUnreadChannel.enableVibration(true);
            imUnreadChannel.enableLights(true);
            Uri imSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                    mAppContext.getPackageName() + "/raw/im_sound");
            imUnreadChannel.setSound(imSound,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                            .build());
            imUnreadChannel.setGroup("MESSAGING_GROUP_ID");
            mNotificationManager.createNotificationChannel(imUnreadChannel);
        }

        // The field initializer of mSelfPresenceUpdateObserver has already run, so a non-null
        // observer is attached here; destroy detaches the same instance.
        mOwnPresenceManager.getObservable().attachWeakObserver(mSelfPresenceUpdateObserver);
        // Reacts only to the settings passed to attachWeakObserver below. Turning ImPresence or
        // Sms off drops the matching snapshots and cancels that type; toggling the IM or SMS
        // notification switch either reposts silently or cancels by the type ordinal.
        mSettingsObserver = new ISettingsObserver() {

            @Override
            public void onSettingsChanged(Set<ESetting> changedSettings) {
                if(changedSettings.contains(ESetting.ImPresence)
                        && !mSettings.getBool(ESetting.ImPresence)){
                    // clearMessagesFromCurrentMap runs on the IM executor, so the cancel on the
                    // next line can happen before the snapshots are emptied.
                    clearMessagesFromCurrentMap(true);
                    NotificationHelper.cancelNotifications(ENotificationType.UnreadIM, mNotificationManager);
                }

                if(changedSettings.contains(ESetting.Sms)
                        && !mSettings.getBool(ESetting.Sms)){
                    clearMessagesFromCurrentMap(false);
                    NotificationHelper.cancelNotifications(ENotificationType.UnreadSMS, mNotificationManager);
                }

                if (changedSettings.contains(ESetting.NotificationsIMEnabled)) {
                    if (mSettings.getBool(ESetting.NotificationsIMEnabled)) {
                        // Reposts with playSound false so switching notifications back on shows
                        // the current unread messages without alerting again.
                        updateUnreadMessagesNotification(false);
                    } else {
                        // Cancels the notification whose id equals the UnreadIM ordinal, which is
                        // the id processingIMForBelowN posts under.
                        mNotificationManager.cancel(ENotificationType.UnreadIM.ordinal());
                    }
                }

                if (changedSettings.contains(ESetting.NotificationsSMSEnabled)) {
                    if (mSettings.getBool(ESetting.NotificationsSMSEnabled)) {
                        updateUnreadMessagesNotification(false);
                    } else {
                        mNotificationManager.cancel(ENotificationType.UnreadSMS.ordinal());
                    }
                }
            }
        };
        // On owner change every notification is cancelled, the ImData subscriptions are rebuilt
        // (listenImDataObservables clears the old ones first) and the unread notifications are
        // posted again with sound.
        mSettingsOwnerObserver = new ISettingsOwnerObserver() {
            @Override
            public void onOwnerChanged() {
                NotificationHelper.cancelNotifications(mNotificationManager);
                listenImDataObservables();
                setupNotification();
            }
        };
        // Registers for five settings; onSettingsChanged above has branches for four of them, so a
        // NotificationsEnabled change on its own triggers no work there.
        mSettings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled,
                                                                    ESetting.ImPresence,
                                                                    ESetting.Sms,
                                                                    ESetting.NotificationsIMEnabled,
                                                                    ESetting.NotificationsSMSEnabled));
        mSettings.attachWeakOwnerObserver(mSettingsOwnerObserver);
    }

    /**
     * Adds reply, mark-as-read and snooze actions, only on API 24 and above. All three
     * PendingIntents share notificationId as request code but carry different Intent actions, and
     * PendingIntent identity includes the action, so they do not overwrite each other; the same
     * request code with the same action does replace the extras because of FLAG_UPDATE_CURRENT.
     */
    private void addActionButtons(NotificationCompat.Builder builder,
                                  long conversationId,
                                  int notificationId,
                                  boolean isGroupChat) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        // add reply action.
        {
            // Targets the service class from ModuleClassFinder, whose intents are expected to come
            // back into handleAction with the action strings set here.
            Intent replyIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
            replyIntent.setAction("NOTIFICATION_REPLY_ACTION");
            replyIntent.putExtra(NOTIFICATION_ID, notificationId);
            // handleAction reads this key with default -1 and sends nothing when it is negative.
            replyIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", conversationId);
            replyIntent.putExtra("NOTIFICATION_EXTRA_IM_IS_GROUP_CHAT", isGroupChat);

            // The typed reply is stored under NOTIFICATION_KEY_TEXT_REPLY and read back in
            // handleAction via RemoteInput.getResultsFromIntent.
            RemoteInput remoteInput = new RemoteInput
                    .Builder(NOTIFICATION_KEY_TEXT_REPLY)
                    .setLabel(mAppContext.getString(R.string.tReplyLabel))
                    .build();

            // FLAG_MUTABLE is needed here because the system has to write the RemoteInput results
            // into this intent; the other two actions stay immutable.
            PendingIntent replyPendingIntent = PendingIntent.getService(mAppContext, notificationId, replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                    R.drawable.ic_reply,
                    mAppContext.getString(R.string.tReply),
                    replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .build();
            builder.addAction(action);
        }

        // add mark as read action.
        {
            Intent markAsReadIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
            // Group chats get a different action string so the receiver can tell a chat-room id
            // from a one-to-one conversation id carried in the same extra.
            markAsReadIntent.setAction(isGroupChat ?
                    "NOTIFICATION_MARK_AS_READ_CHATROOM" : "NOTIFICATION_MARK_AS_READ");
            markAsReadIntent.putExtra(NOTIFICATION_MARK_AS_READ_EXTRA, conversationId);
            markAsReadIntent.putExtra(NOTIFICATION_ID, notificationId);

            PendingIntent readMarkPendingIntent = PendingIntent.getService(mAppContext, notificationId, markAsReadIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                    R.drawable.ic_mark_as_read,
                    mAppContext.getString(R.string.tMarkAsRead),
                    readMarkPendingIntent).build();
            builder.addAction(action);
        }

        // add mute (snooze) action.
        {
            Intent snoozeIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
            snoozeIntent.setAction("NOTIFICATION_SNOOZE");
            // The notification id, conversation id and group flag travel together so handleAction
            // can pick snoozeOneOnOne or snoozeGroupChat and cancel the right notification.
            snoozeIntent.putExtra(NOTIFICATION_SNOOZE_EXTRA, notificationId);
            snoozeIntent.putExtra(NOTIFICATION_SNOOZE_IM_TEXT_EXTRA, conversationId);
            snoozeIntent.putExtra(NOTIFICATION_SNOOZE_IS_GROUP_CHAT, isGroupChat);

            PendingIntent snoozePendingIntent = PendingIntent.getService(mAppContext, notificationId, snoozeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                    R.drawable.ic_snooze,
                    mAppContext.getString(R.string.tSnooze),
                    snoozePendingIntent)
                    .build();
            builder.addAction(action);
        }
    }

    /**
     * Posts the current unread state with sound; does nothing while mImData is null.
     */
    void setupNotification() {
        if(mImData != null) {
            updateUnreadMessagesNotification(true);
        }
    }

    /**
     * Dispatches the intents built by the action buttons and delete intents of this class; intents
     * with no action or an unknown action are ignored.
     */
    void handleAction(Intent intent) {
        if(intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        switch (action) {
            case "NOTIFICATION_SNOOZE":
                // Missing extras fall back to 0 and false, so a snooze intent without a group flag
                // is treated as a one-to-one conversation.
                final int notificationId = intent.getIntExtra(NOTIFICATION_SNOOZE_EXTRA, 0);
                final long imSessionKey = intent.getLongExtra(NOTIFICATION_SNOOZE_IM_TEXT_EXTRA, 0L);
                final boolean isGroupChat = intent.getBooleanExtra(NOTIFICATION_SNOOZE_IS_GROUP_CHAT, false);

                if (!isGroupChat) {
                    snoozeOneOnOne(notificationId, imSessionKey);
                } else {
                    snoozeGroupChat(notificationId, imSessionKey);
                }
                break;

            case "NOTIFICATION_MARK_AS_READ":
                // The extra defaults to 0, and only positive ids are processed, so an intent
                // without the conversation id does nothing.
                final Long conversationId = intent.getLongExtra(NOTIFICATION_MARK_AS_READ_EXTRA, 0);
                if (conversationId > 0) {
                    ImConversationData imConversationData = mImData.getConversationById(conversationId);
                    if (imConversationData == null) {
                        return;
                    }

                    // Read before markMessagesRead so the right notification type is cancelled
                    // below.
                    final boolean isImType = imConversationData.isImType();

                    mImData.markMessagesRead(conversationId);

                    // An id of 0 means the extra was absent; then the messages are marked read but
                    // no notification is cancelled here.
                    int id = intent.getIntExtra(NOTIFICATION_ID, 0);
                    if (id != 0) {
                        if (isImType) {
                            NotificationHelper.cancelNotifications(id, ENotificationType.UnreadIM, mNotificationManager);
                        } else {
                            NotificationHelper.cancelNotifications(id, ENotificationType.UnreadSMS, mNotificationManager);
                        }
                    }
                }
                break;
            case "NOTIFICATION_REPLY_ACTION":
                Log.d(TAG, "Reply action.");
                int id = intent.getIntExtra(NOTIFICATION_ID, 0);
                final long sessionId = intent.getLongExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", -1);
                CharSequence message = null;
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

                if (remoteInput != null) {
                    message = remoteInput.getCharSequence(NOTIFICATION_KEY_TEXT_REPLY);
                }

                // Null or fewer than 1000 characters continues; for example a 999-character reply
                // is sent, while a 1000-character reply goes to the too-long branch.
                if (message == null || message.length() < 1000) {
                    final boolean isGroup = intent.getBooleanExtra("NOTIFICATION_EXTRA_IM_IS_GROUP_CHAT", false);

                    if (!TextUtils.isEmpty(message)) {
                        // sessionId is -1 when the extra was missing, in which case nothing is
                        // sent and nothing is cancelled.
                        if (sessionId >= 0) {
                            SendMessageResult sendMessageResult;

                            // send message
                            if (isGroup) {
                                ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(sessionId);
                                sendMessageResult = mChatApi.sendMessage(chatRoom, message.toString());

                                // On failure the error is shown as a Toast posted to the main
                                // looper, since a Toast needs a looper thread; the shade is then
                                // closed and the unread notifications reposted silently, and the
                                // method returns before anything is marked read.
                                if (!sendMessageResult.isAbleToSent()) {
                                    Log.w(TAG, "Unable to send message: " + sendMessageResult.getErrorMessage(mAppContext));
                                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mAppContext, sendMessageResult.getErrorMessage(mAppContext), Toast.LENGTH_LONG).show());

                                    final Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                                    mAppContext.sendBroadcast(closeIntent);

                                    updateUnreadMessagesNotification(false);
                                    return;
                                } else {
                                    Log.d(TAG, "Message sent.");
                                }
                            } else {
                                sendMessageResult = mChatApi.sendMessage(sessionId, message.toString());
                                if (!sendMessageResult.isAbleToSent()) {
                                    Log.w(TAG, "Unable to send message: " + sendMessageResult.getErrorMessage(mAppContext));
                                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mAppContext, sendMessageResult.getErrorMessage(mAppContext), Toast.LENGTH_LONG).show());

                                    final Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                                    mAppContext.sendBroadcast(closeIntent);

                                    updateUnreadMessagesNotification(false);
                                    return;
                                } else {
                                    Log.d(TAG, "Message sent.");
                                }
                            }

                            // update conversations
                            buildReply();
                            if (id != 0) {
                                NotificationHelper.cancelNotification(id, mNotificationManager);
                            }
                            if (isGroup) {
                                mImData.getChatRepo().markReadChatRoom(sessionId);
                            } else {
                                mImData.markMessagesRead(sessionId);
                            }
                        }
                    } else {
                        Log.w(TAG, "No message.");
                    }
                } else {
                    // Too-long reply: the conversation's notification is rebuilt under the same id
                    // from its unread messages, the shade is closed, and all unread notifications
                    // are reposted silently; nothing is sent.
                    Log.w(TAG, "Message too long.");
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mAppContext, R.string.tMaxMeassage, Toast.LENGTH_LONG).show());
                    // If no conversation is found for sessionId, only a generic error toast is
                    // shown and nothing is reposted.
                    ImConversationData conversationData = mImData.getConversationById(sessionId);

                    if (conversationData == null) {
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mAppContext, R.string.default_error_msg, Toast.LENGTH_LONG).show());
                        return;
                    }

                    ConversationListItemData item = new ConversationListItemData(mAppContext, conversationData);
                    // Passing id reuses the id the reply came from; an id of 0 is used as is,
                    // because processingIM only generates an id for null.
                    processingIM(item, mapInstantMessagesDataWithUniqueData(mImData.getUnreadMessagesForConversation(sessionId)),
                            false, id);

                    final Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    mAppContext.sendBroadcast(closeIntent);

                    updateUnreadMessagesNotification(false);
                }
                break;
            case "NOTIFICATION_DISMISSED_MESSAGE":
                // Missing extras end the call; otherwise the dismissed id defaults to 0 through
                // getInt.
                if (intent.getExtras() == null) {
                    return;
                }

                int notification_dismissed_id = intent.getExtras().getInt("notification_dismissed_id");
                List<InstantMessageData> listForSwiped = new ArrayList<>();

                // Only messages still unread are flagged as swiped;
                // updateUnreadMessagesNotification loads unread, not-swiped messages, so swiped
                // ones are not posted again. With no mapping, updateMessages is called with an
                // empty list.
                if (mCurrentMessageIdsNotificationMap.containsKey(notification_dismissed_id)) {
                    List<Long> messageIds = mCurrentMessageIdsNotificationMap.get(notification_dismissed_id);

                    for (Long messageId : messageIds) {
                        InstantMessageData swipedMessage = mImData.getMessageById(messageId);
                        if (swipedMessage != null && !swipedMessage.isRead()) {
                            swipedMessage.setSwiped(true);
                            listForSwiped.add(swipedMessage);
                        }
                    }
                }
                mImData.updateMessages(listForSwiped);
                break;
        }
    }

    /**
     * Only on API 26 and above: when the new status is DoNotDisturb but isPresenceStatusDnd
     * reports false, the unread notifications are reposted with sound; every other presence change
     * is ignored.
     */
    private OwnPresenceManager.IObserver mSelfPresenceUpdateObserver = new OwnPresenceManager.IObserver() {
        @Override
        public void onPresenceUpdate(OwnPresence oldPresence, OwnPresence newPresence) {
            boolean presenceStatusDnd = NotificationMessagesHelper.isPresenceStatusDnd(mOwnPresenceManager, mOwnPresenceRepository);

            // check should we switch notification sound (DND)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (newPresence != null && newPresence.getStatus() == EPresenceStatus.DoNotDisturb && !presenceStatusDnd) {
                    Log.d(TAG, "update unread notification after presence is changed from DND");
                    updateUnreadMessagesNotification(true);
                }
            }
        }
    };

    private ISettingsOwnerObserver mSettingsOwnerObserver;

    private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.NotificationsEnabled,
                                                                ESetting.ImPresence,
                                                                ESetting.Sms,
                                                                ESetting.NotificationsIMEnabled,
                                                                ESetting.NotificationsSMSEnabled);

    private ISettingsObserver mSettingsObserver;

    /**
     * Clears earlier subscriptions first so calling it again on owner change does not double the
     * updates. Each stream is debounced: ten data changes within 750 ms produce one update, posted
     * 750 ms after the last one. An error ends that stream after CrashInDebug, as RxJava
     * terminates a subscription on onError.
     */
    private void listenImDataObservables(){
        mCompositeDisposable.clear();

        Disposable dataChanged = mImData.getDataChanged()
                .debounce(750, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(dummy -> {
                            Log.d(TAG, "dataChangedDisposable");
                            updateUnreadMessagesNotification(true);
                        },
                        e -> CrashInDebug.with(TAG, e));
        mCompositeDisposable.add(dataChanged);

        Disposable countChanged = mImData.getObservableOnCounterChanged()
                .debounce(500, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(newCount -> {
                            if (mImData != null) {
                                // Sound plays only when the stored count is not above the new
                                // size: stored 3 and 4 unread now gives sound, stored 5 and 4 now
                                // gives a silent repost.
                                updateUnreadMessagesNotification(mUnreadCount <= newCount.size());
                            }
                        },
                        e -> CrashInDebug.with(TAG, e));
        mCompositeDisposable.add(countChanged);

        Disposable groupDataChanged = mImData.getChatRepo()
                .getDataChangedObservable()
                .debounce(750, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(dummy -> {
                            Log.d(TAG, "dataChangedDisposable");
                            updateUnreadMessagesNotification(true);
                        },
                        e -> CrashInDebug.with(TAG, e));
        mCompositeDisposable.add(groupDataChanged);
    }

    /**
     * Entry point for every refresh. Notifications stay only if the master switch and at least one
     * of the IM and SMS switches are on; a disabled type is cancelled first. The unread,
     * not-swiped messages are then loaded and mapped on an io thread, and rearrangeMessages runs
     * on that thread too.
     */
    private void updateUnreadMessagesNotification(final boolean playSound) {

        if (!mSettings.getBool(ESetting.NotificationsEnabled) ||
                (!mSettings.getBool(ESetting.NotificationsIMEnabled) && !mSettings.getBool(ESetting.NotificationsSMSEnabled))) {
            cancelNotifications();
            return;
        }

        if (!mSettings.getBool(ESetting.NotificationsSMSEnabled)) {
            NotificationHelper.cancelNotifications(ENotificationType.UnreadSMS,
                    mNotificationManager);
        }

        if (!mSettings.getBool(ESetting.NotificationsIMEnabled)) {
            NotificationHelper.cancelNotifications(ENotificationType.UnreadIM,
                    mNotificationManager);
        }

        Disposable imMessagesDisposable = mImData.getUnreadNotSwipedMessagesWithGroupChatSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(allUnreadMessages -> {
                    // mapInstantMessagesDataWithUniqueData drops file transfers, so a conversation
                    // whose only unread items are transfers gets no entry and counts as removed in
                    // the diff.
                    List<MessageNotificationData> oneToOneMessages = mapInstantMessagesDataWithUniqueData(allUnreadMessages.getOneOnOneMessages());
                    List<MessageNotificationData> groupChatMessages = NotificationChatRoom.mapMessagesWithUniqueData(allUnreadMessages.getGroupChatMessages(), mAppContext);

                    return new Pair<>(oneToOneMessages, groupChatMessages);
                })
                .subscribe(data -> {

                            // With nothing unread both types are cancelled, yet rearrangeMessages
                            // still runs below with empty lists, which also empties the snapshots
                            // on API 24 and above.
                            if (data.getFirst().isEmpty() && data.getSecond().isEmpty()) {
                                cancelNotifications();
                                mCurrentImNotificationMap.clear();
                            }

                            // Check presence status
                            boolean presenceStatusDnd = NotificationMessagesHelper.isPresenceStatusDnd(mOwnPresenceManager, mOwnPresenceRepository);
                            // A DND presence on API 26 and above stops before posting, so new
                            // messages wait until presence changes and the observer or a later
                            // data change reposts them.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && presenceStatusDnd) {
                                Log.d(TAG, "Do not disturb presence was set, don't post notification");
                                return;
                            }

                            Log.d(TAG, "getOneOnOneMessagesDisposable");
                            rearrangeMessages(data.getFirst(), data.getSecond(), playSound);
                        },
                        e -> CrashInDebug.with(TAG, e));

        mCompositeDisposable.add(imMessagesDisposable);
    }

    private void cancelNotifications() {
        NotificationHelper.cancelNotifications(ENotificationType.UnreadIM, mNotificationManager);
        NotificationHelper.cancelNotifications(ENotificationType.UnreadSMS, mNotificationManager);
    }

    /**
     * Buckets messages by conversation: one-to-one messages go to IM or SMS by their conversation
     * row, and messages whose conversation or chat room no longer exists are dropped. The mod-time
     * lists get one entry per message and feed Collections.max in createSummaries.
     */
    private void rearrangeMessages(List<MessageNotificationData> oneToOneMessages, List<MessageNotificationData> groupChatMessages, boolean playSound) {

        Map<Long, List<MessageNotificationData>> imNotificationsMap = new HashMap<>();
        Map<Long, List<MessageNotificationData>> smsNotificationsMap = new HashMap<>();
        Map<Long, List<MessageNotificationData>> groupChatNotificationsMap = new HashMap<>();
        Map<Long, List<MessageNotificationData>> oldNotificationsMap = new HashMap<>();

        List<Long> imModifyDateList = new ArrayList<>();
        List<Long> smsModifyDateList = new ArrayList<>();

        for (MessageNotificationData messageData : oneToOneMessages) {
            ImConversationData conversationData = mImData.getConversationById(messageData.getConversationId());

            if (conversationData == null) {
                continue;
            }

            if (conversationData.isImType()) {
                if (imNotificationsMap.containsKey(messageData.getConversationId())) {
                    imNotificationsMap.get(messageData.getConversationId()).add(messageData);
                } else {
                    List<MessageNotificationData> list = new ArrayList<>();
                    list.add(messageData);
                    imNotificationsMap.put(messageData.getConversationId(), list);
                }
                imModifyDateList.add(conversationData.getModTime());
            } else if (conversationData.isSMSType()) {
                if (smsNotificationsMap.containsKey(messageData.getConversationId())) {
                    smsNotificationsMap.get(messageData.getConversationId()).add(messageData);
                } else {
                    List<MessageNotificationData> list = new ArrayList<>();
                    list.add(messageData);
                    smsNotificationsMap.put(messageData.getConversationId(), list);
                }
                smsModifyDateList.add(conversationData.getModTime());
            }
        }

        for (MessageNotificationData messageData : groupChatMessages) {
            ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(messageData.getConversationId());

            if (chatRoom == null) continue;
            if (groupChatNotificationsMap.containsKey(messageData.getConversationId())) {
                groupChatNotificationsMap.get(messageData.getConversationId()).add(messageData);
            } else {
                List<MessageNotificationData> list = new ArrayList<>();
                list.add(messageData);
                groupChatNotificationsMap.put(messageData.getConversationId(), list);
            }
        }

        // API 24 and above: one notification per conversation plus group summaries. The snapshots
        // are replaced before posting, stale notifications are removed before new ones are posted,
        // summaries are created only for changed sets, and checkSummaries runs on the full new
        // snapshots.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            android.util.Pair<Map<Long, List<MessageNotificationData>>, Map<Long, List<MessageNotificationData>>> diffIM = checkCurrentNotifications(imNotificationsMap, mCurrentImNotificationMap);
            android.util.Pair<Map<Long, List<MessageNotificationData>>, Map<Long, List<MessageNotificationData>>> diffSMS = checkCurrentNotifications(smsNotificationsMap, mCurrentSmsNotificationMap);
            android.util.Pair<Map<Long, List<MessageNotificationData>>, Map<Long, List<MessageNotificationData>>> diffGroupChats = checkCurrentNotifications(groupChatNotificationsMap, mCurrentGroupChatNotificationMap);

            mCurrentImNotificationMap = new ConcurrentHashMap<>(imNotificationsMap);
            mCurrentSmsNotificationMap = new ConcurrentHashMap<>(smsNotificationsMap);
            mCurrentGroupChatNotificationMap = new ConcurrentHashMap<>(groupChatNotificationsMap);

            // remove old notifications
            removeDiff(diffIM.second);
            removeDiff(diffSMS.second);
            removeGroupChatDiff(diffGroupChats.second);

            // update diffs (could be new or update)
            updateDiff(diffIM.first, playSound, false);
            updateDiff(diffSMS.first, playSound, false);
            updateDiff(diffGroupChats.first, playSound, true);

            // create summary notifications for IM and SMS
            createSummaries(diffIM.first, diffSMS.first, imModifyDateList, smsModifyDateList);

            // cancel summary if there are no other notifications in chat/im/group types
            checkSummaries(mCurrentImNotificationMap, mCurrentSmsNotificationMap, mCurrentGroupChatNotificationMap);
        } else {
            // Below API 24 one-to-one and group messages share one combined IM notification and
            // SMS has its own. Sound plays only when the unread count rose: stored 2 and 3 now
            // keeps playSound, stored 3 and 3 now forces it off.
            int newUnreadMessagesCount = mImData.getNumberOfOneToOneUnreadMessages();
            boolean isNewMessage = mUnreadCount < newUnreadMessagesCount;

            oldNotificationsMap.putAll(imNotificationsMap);
            oldNotificationsMap.putAll(groupChatNotificationsMap);

            if (!isNewMessage) playSound = false;

            if (oldNotificationsMap.size() > 0) {
                processingIMForBelowN(oldNotificationsMap, playSound);
            }

            if (smsNotificationsMap.size() > 0) {
                processingIMForBelowN(smsNotificationsMap, playSound);
            }
        }

        // Refreshed after both branches so the next counter event and the next below-24 pass
        // compare against this pass.
        mUnreadCount = mImData.getNumberOfOneToOneUnreadMessages();

        Log.d(TAG, "rearrangeMessages - mUnreadCount:" + mUnreadCount);
    }

    /**
     * Cancels each vanished one-to-one or SMS conversation via cancelUnreadMessages and drops its
     * message-id mapping so a later dismiss of that id finds nothing.
     */
    private void removeDiff(Map<Long, List<MessageNotificationData>> diffMap) {
        for (Long conversationId : diffMap.keySet()) {
            cancelUnreadMessages(conversationId);
            mCurrentMessageIdsNotificationMap.remove(NotificationHelper.generateChatRoomNotificationId(conversationId));
        }
    }

    /**
     * Group-chat notifications always belong to UnreadIM, so only that active set is updated; the
     * id comes from generateNotificationId of the chat room id, the same id processingGroupChatIM
     * posts under.
     */
    private void removeGroupChatDiff(Map<Long, List<MessageNotificationData>> diffMap) {
        for (Long chatRoomId : diffMap.keySet()) {
            int notificationId = NotificationHelper.generateNotificationId(chatRoomId);
            NotificationHelper.cancelNotification(notificationId, mNotificationManager);

            if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM).remove(notificationId);
            }
            mCurrentMessageIdsNotificationMap.remove(notificationId);
        }
    }

    /**
     * Reposts each new or changed conversation with the full current message list; entries whose
     * conversation or chat room has disappeared since bucketing are skipped. One-to-one posts pass
     * a null id so processingIM derives it from the conversation id.
     */
    private void updateDiff(Map<Long, List<MessageNotificationData>> diffMap, boolean playSound, boolean isGroupChat) {
        for (Map.Entry<Long, List<MessageNotificationData>> update : diffMap.entrySet()) {
            if (isGroupChat) {
                ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(update.getKey());

                if (chatRoom != null) {
                    processingGroupChatIM(new ConversationListItemData(mAppContext, chatRoom), update.getValue(), playSound);
                }
            } else {
                ImConversationData conversationData = mImData.getConversationById(update.getKey());
                if (conversationData != null) {
                    processingIM(new ConversationListItemData(mAppContext, conversationData), update.getValue(), playSound, null);
                }
            }
        }
    }

    /**
     * Returns first the new or changed conversations and second the vanished ones. Example:
     * current {5:[a,b]} and new {5:[a,b,c], 7:[d]} gives ({5:[a,b,c], 7:[d]}, {}); new {7:[d]}
     * gives ({7:[d]}, {5:[a,b]}). A conversation whose new list is contained in the old one, such
     * as [a] after [a,b], is not in either map and its notification is left as posted.
     */
    private android.util.Pair<Map<Long, List<MessageNotificationData>>, Map<Long, List<MessageNotificationData>>> checkCurrentNotifications(Map<Long, List<MessageNotificationData>> newNotificationsMap,
                                                                                                                                            Map<Long, List<MessageNotificationData>> currentNotificationMap) {

        Map<Long, List<MessageNotificationData>> diffMap = new HashMap<>();
        Map<Long, List<MessageNotificationData>> removeDiffMap = new HashMap<>();

        Log.d(TAG, "newMap: " + newNotificationsMap.size());
        Log.d(TAG, "currentMap: " + currentNotificationMap.size());

        // With an empty snapshot, as on the first pass, every conversation counts as new and
        // nothing as removed.
        if (currentNotificationMap.size() == 0) {
            return new android.util.Pair<>(newNotificationsMap, new HashMap<>());
        }

        for (Long conversationId : newNotificationsMap.keySet()) {
            if (currentNotificationMap.containsKey(conversationId)) {
                List<MessageNotificationData> newNotification = new ArrayList<>(newNotificationsMap.get(conversationId));
                List<MessageNotificationData> currentNotification = new ArrayList<>(currentNotificationMap.get(conversationId));

                // removeAll relies on MessageNotificationData.equals; when either list is empty
                // the subtraction is skipped, so a non-empty new list next to an empty old one
                // counts as changed.
                if (!(currentNotification.isEmpty() || newNotification.isEmpty())) {
                    newNotification.removeAll(currentNotification);
                }

                if (!newNotification.isEmpty()) {
                    diffMap.put(conversationId, newNotificationsMap.get(conversationId));
                }
            } else {
                diffMap.put(conversationId, newNotificationsMap.get(conversationId));
            }

            Log.d(TAG, "diffMap after diff: " + diffMap.size());
        }

        for (Long conversationId : currentNotificationMap.keySet()) {
            if (!newNotificationsMap.containsKey(conversationId)) {
                removeDiffMap.put(conversationId, currentNotificationMap.get(conversationId));
            }
        }

        return new android.util.Pair<>(diffMap, removeDiffMap);
    }

    /**
     * Receives the full snapshots, not diffs: the IM summary is cancelled only when both
     * one-to-one IM and group chats have nothing left, the SMS summary when SMS has nothing left.
     */
    private void checkSummaries(Map<Long, List<MessageNotificationData>> diffIM,
                                Map<Long, List<MessageNotificationData>> diffSMS,
                                Map<Long, List<MessageNotificationData>> diffGroupChats) {
        if ((diffIM.size() == 0) && (diffGroupChats.size() == 0)) {
            NotificationHelper.cancelNotification(GROUP_SUMMARY_ID_IM, mNotificationManager);
        }

        if (diffSMS.size() == 0) {
            NotificationHelper.cancelNotification(GROUP_SUMMARY_ID_SMS, mNotificationManager);
        }
    }

    /**
     * Posts a summary only for a type with new or changed conversations; changed group chats alone
     * do not post an IM summary here. The summary time is the newest mod time of that type, and
     * the lists are non-empty whenever the matching diff is, so Collections.max does not see an
     * empty list.
     */
    private void createSummaries(Map<Long, List<MessageNotificationData>> diffIM,
                                 Map<Long, List<MessageNotificationData>> diffSMS,
                                 List<Long> imModifyDateList,
                                 List<Long> smsModifyDateList) {
        // Create summary messages for SDK_INT >= 24
        if (diffIM.size() > 0 || diffSMS.size() > 0) {
            if (diffIM.size() > 0) {
                NotificationCompat.Builder groupSummaryBuilder = createSummaryBuilder(GROUP_SUMMARY_ID_IM, ENotificationType.UnreadIM);

                groupSummaryBuilder.setWhen(Collections.max(imModifyDateList));

                NotificationHelper.postNotification(GROUP_SUMMARY_ID_IM,
                        groupSummaryBuilder.build(),
                        mNotificationManager);

                // The summary id goes into the shared active set so the snooze code can tell
                // whether a summary already exists and how many notifications remain.
                Set<Integer> notifications = NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM);

                if (notifications == null) {
                    notifications = new HashSet<>();
                    NotificationHelper.mActiveNotificationsMap.put(ENotificationType.UnreadIM, notifications);
                }

                notifications.add(GROUP_SUMMARY_ID_IM);
            }

            if (diffSMS.size() > 0) {
                NotificationCompat.Builder groupSummaryBuilder = createSummaryBuilder(GROUP_SUMMARY_ID_SMS, ENotificationType.UnreadSMS);

                groupSummaryBuilder.setWhen(Collections.max(smsModifyDateList));

                NotificationHelper.postNotification(GROUP_SUMMARY_ID_SMS,
                        groupSummaryBuilder.build(),
                        mNotificationManager);

                Set<Integer> notifications = NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS);

                if (notifications == null) {
                    notifications = new HashSet<>();
                    NotificationHelper.mActiveNotificationsMap.put(ENotificationType.UnreadSMS, notifications);
                }

                notifications.add(GROUP_SUMMARY_ID_SMS);
            }
        }
    }

    /**
     * Posts one MessagingStyle notification for a one-to-one or SMS conversation. Settings are
     * checked again because the snooze and too-long-reply paths call it directly. An empty message
     * list cancels the conversation's notification; a null id is derived from the conversation id,
     * otherwise the given id is reused.
     */
    private void processingIM(ConversationListItemData conversationData,
                              List<MessageNotificationData> messages,
                              boolean playSound,
                              Integer notificationId) {

        if (!mSettings.getBool(ESetting.NotificationsEnabled) ||
                (!mSettings.getBool(ESetting.NotificationsSMSEnabled) && !mSettings.getBool(ESetting.NotificationsIMEnabled))) {
            NotificationHelper.cancelNotifications(ENotificationType.UnreadIM, mNotificationManager);
            NotificationHelper.cancelNotifications(ENotificationType.UnreadSMS, mNotificationManager);
            return;
        }

        if (!mSettings.getBool(ESetting.NotificationsSMSEnabled)) {
            NotificationHelper.cancelNotifications(ENotificationType.UnreadSMS, mNotificationManager);
        }

        if (!mSettings.getBool(ESetting.NotificationsIMEnabled)) {
            NotificationHelper.cancelNotifications(ENotificationType.UnreadIM, mNotificationManager);
        }

        final ImConversationData imConversationData = conversationData.getImConversationData();
        // Falls back to the bundled default avatar when the conversation has none, so the large
        // icon and the Person icon are always set.
        Bitmap icon = conversationData.getAvatar() == null ? BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.default_avatar) :
                conversationData.getAvatar();
        final boolean isImType = imConversationData.isImType();

        if (messages.size() == 0) {
            NotificationHelper.cancelNotifications(
                    NotificationHelper.generateNotificationId(imConversationData.getId()), isImType ? ENotificationType.UnreadIM : ENotificationType.UnreadSMS, mNotificationManager);
            return;
        }

        final ENotificationType type = isImType ? ENotificationType.UnreadIM : ENotificationType.UnreadSMS;
        String broadCax = isImType ? "NOTIFICATION_UNREAD_IM" : "NOTIFICATION_UNREAD_SMS";

        final int smallIcon = isImType ? R.drawable.ic_stat_notify_im : R.drawable.ic_stat_notify_sms;

        String singleString = mAppContext.getString(isImType ? R.string.tSingleUnreadIm : R.string.tSingleUnreadSms);
        String multipleString = mAppContext.getString(isImType ? R.string.tMultipleUnreadIm : R.string.tMultipleUnreadSms);

        String displayName = NotificationMessagesHelper.getDisplayName(conversationData);

        if (notificationId == null) {
            notificationId = NotificationHelper.generateNotificationId(imConversationData.getId());
        }

        final int idNotification = notificationId;

        // The 6 is only the initial capacity of the Bundle; four entries are put.
        final Bundle personBundle = new Bundle(6 /*size*/);
        personBundle.putString(NAME_KEY, displayName);
        personBundle.putBundle(ICON_KEY, IconCompat.createWithBitmap(icon).toBundle());
        personBundle.putBoolean(IS_BOT_KEY, false);
        personBundle.putBoolean(IS_IMPORTANT_KEY, true);

        final Person remoteUserPerson = Person.fromBundle(personBundle);

        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(remoteUserPerson);

        ArrayList<Long> ids = new ArrayList<>();

        for (MessageNotificationData data : messages) {

            NotificationCompat.MessagingStyle.Message msg;

            // A room invite is shown as the formatted invitation title, with the second element of
            // the parsed pair as its argument, instead of the raw text, and is attributed by name
            // rather than to the Person.
            Pair<String, String> invite = ImHelper.INSTANCE.parseRoomInvite(data.getText());

            if (invite != null) {
                String invite_msg = mAppContext.getString(R.string.tJoinRoomInvitationTitle, invite.getSecond());

                msg = new NotificationCompat.MessagingStyle.Message(invite_msg,
                        data.getTime(),
                        displayName);

            } else {
                String messageText = data.getText();

                messageText = EmoticonUtils.injectEmoticons(messageText);

                msg = new NotificationCompat.MessagingStyle.Message(messageText, data.getTime(), remoteUserPerson);
            }

            messagingStyle.addMessage(msg);

            ids.add(data.getId());
        }

        // Stored before posting so a dismiss of this notification can resolve exactly the message
        // ids shown.
        mCurrentMessageIdsNotificationMap.put(idNotification, ids);

        // notification text
        int count = mImData.getNumberOfUnreadMessagesForConversation(imConversationData.getId());
        String text = count == 1 ? singleString : String.format(multipleString, count);

        final long conversationId = imConversationData.getId();

        // While a call is incoming, the silent channel keeps message notifications from alerting
        // over the call.
        String channelId = mPhoneController.getIncomingCall() == null ? "im_channel_id_updated_updated" : "silent_channel_id";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, channelId)
                .setShowWhen(false);

        if (playSound) {
            NotificationMessagesHelper.setSoundAndVibration(builder, mOwnPresenceManager, mAppContext);
        }

        builder.setCategory(Notification.CATEGORY_MESSAGE);

        Intent notificationDismissedIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        notificationDismissedIntent.putExtra("notification_dismissed_id", idNotification);
        notificationDismissedIntent.setAction("NOTIFICATION_DISMISSED_MESSAGE");

        // Deleting or swiping this notification sends NOTIFICATION_DISMISSED_MESSAGE with this id
        // back to handleAction.
        builder.setDeleteIntent(PendingIntent.getService(mAppContext.getApplicationContext(), idNotification, notificationDismissedIntent, PendingIntent.FLAG_IMMUTABLE));
        builder.setWhen(imConversationData.getModTime());
        builder.setAutoCancel(true);
        NotificationHelper.setLightsOn(builder, mSettings, mAppContext);

        builder.setContentTitle(displayName);

        builder.setSmallIcon(smallIcon);
        builder.setLargeIcon(icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSubText(text);
        }

        Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        intent.setAction(broadCax);

        // On API 24 and above the id is always attached and children defer alerting to the summary
        // through GROUP_ALERT_SUMMARY; below that the id is attached only when positive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", conversationId);
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        } else if (conversationId > 0) {
            intent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", conversationId);
        }

        // The notification id is the request code, so each conversation gets its own content
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras on repost.
        PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext, idNotification, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        builder.setStyle(messagingStyle);

        builder.setColor(mBrandColors.getColorBrandTint());

        addActionButtons(builder, conversationId, idNotification, false);

        // The group key must equal the one set in createSummaryBuilder for this type, or the
        // system will not place the notification under the summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (type == ENotificationType.UnreadIM) {
                builder.setGroup("NOTIFICATION_GROUP_IM");
            } else {
                builder.setGroup("NOTIFICATION_GROUP_SMS");
            }
            builder.setGroupSummary(false);
        }

        Notification notification = builder.build();

        NotificationHelper.postNotification(idNotification, notification, mNotificationManager);

        // Registers the id in the shared active set; the snooze code reads that set to decide
        // about summaries.
        NotificationHelper.addToActiveMap(type, idNotification);
    }

    /**
     * Below API 24 posts one notification per type, with the type ordinal as id, showing one inbox
     * line per conversation built from its last message in the database. Any empty list, missing
     * conversation or missing last message returns before anything is posted.
     */
    private void processingIMForBelowN(Map<Long, List<MessageNotificationData>> messages, boolean playSound) {

        String displayName;
        String singleSummary;

        if (messages.size() == 1) {
            Long sessionId = messages.keySet().iterator().next();
            ImConversationData imConversationData = mImData.getConversationById(sessionId);
            displayName = imConversationData != null ? imConversationData.getParticipants() : mAppContext.getString(R.string.tGroupChat);
            singleSummary = mAppContext.getString(R.string.tOnlyOneConversation);
        } else {
            displayName = mAppContext.getString(R.string.tMultipleChats);
            singleSummary = mAppContext.getString(R.string.tMultipleChats);
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        boolean onlySmsType = true;
        int countMessages = 0;
        String msgValue = "";
        String remoteName = "";
        ConversationListItemData conversationListItemData = null;
        ArrayList<Long> ids = new ArrayList<>();

        for (Map.Entry<Long, List<MessageNotificationData>> updateEntry : messages.entrySet()) {
            List<MessageNotificationData> updateList = updateEntry.getValue();

            if (updateList.size() == 0) {
                return;
            }

            // Only the first message's id is recorded per conversation, so a later dismiss marks
            // just that one as swiped.
            MessageNotificationData data = updateList.get(0);
            String messageText;
            if (data.isGroupChat()) {
                remoteName = mAppContext.getString(R.string.tGroupChat);
                countMessages += mImData.getChatRepo().getNumberOfUnreadMessagesForConversation(data.getConversationId());

                Message message = mImData.getChatRepo().getLastMessageForConversation(data.getConversationId());

                if (message == null) {
                    return;
                }

                messageText = message.getText();
            } else {
                ImConversationData conversationData = mImData.getConversationById(updateEntry.getKey());

                if (conversationData == null) {
                    return;
                }

                long conversationId = conversationData.getId();
                countMessages += mImData.getNumberOfUnreadMessagesForConversation(conversationId);

                Log.d(TAG, "conversationId: " + conversationId);

                conversationListItemData = new ConversationListItemData(mAppContext, conversationData);

                // Only the one-to-one branch can clear onlySmsType; one IM conversation among SMS
                // ones turns the whole notification into the IM type.
                onlySmsType = onlySmsType && conversationData.isSMSType();

                InstantMessageData lastMessageForConversation = mImData.getLastMessageForConversation(conversationId);

                if (lastMessageForConversation == null) {
                    return;
                }

                messageText = lastMessageForConversation.getMessage();
                remoteName = NotificationMessagesHelper.getDisplayName(conversationListItemData);
            }

            Pair<String, String> invite = ImHelper.INSTANCE.parseRoomInvite(messageText);

            if (invite != null) {
                messageText = mAppContext.getString(R.string.tJoinRoomInvitationTitle, invite.getSecond());
            }

            if (!TextUtils.isEmpty(messageText)) {
                msgValue = remoteName + ": " + EmoticonUtils.injectEmoticons(messageText);
                inboxStyle.addLine(msgValue);
                ids.add(data.getId());
            }
        }

        // define notification type and action
        ENotificationType type;
        String broadCax;
        if (onlySmsType) {
            type = ENotificationType.UnreadSMS;
            broadCax = "NOTIFICATION_UNREAD_SMS";
        } else {
            type = ENotificationType.UnreadIM;
            broadCax = "NOTIFICATION_UNREAD_IM";
        }

        // Keyed by the type ordinal, the same id used for posting, so the dismiss handler can find
        // these ids.
        mCurrentMessageIdsNotificationMap.put(type.ordinal(), ids);

        // notification data
        final int notificationId = type.ordinal();
        // A real conversation id is passed only when the map holds exactly one one-to-one
        // conversation; otherwise -1, which the reply and mark-as-read actions ignore.
        final long conversationId = messages.size() == 1 && null != conversationListItemData ?
                conversationListItemData.getImConversationData().getId() : -1;

        String channelId = mPhoneController.getIncomingCall() == null ? "im_channel_id_updated_updated" : "silent_channel_id";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, channelId)
                .setShowWhen(false);

        if (playSound) {
            NotificationMessagesHelper.setSoundAndVibration(builder, mOwnPresenceManager, mAppContext);
        }

        builder.setCategory(Notification.CATEGORY_MESSAGE);

        // handle notification dismissed event
        Intent notificationDismissedIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        notificationDismissedIntent.putExtra("notification_dismissed_id", notificationId);
        notificationDismissedIntent.setAction("NOTIFICATION_DISMISSED_MESSAGE");

        builder.setDeleteIntent(PendingIntent.getService(mAppContext.getApplicationContext(), notificationId, notificationDismissedIntent, PendingIntent.FLAG_IMMUTABLE));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        NotificationHelper.setLightsOn(builder, mSettings, mAppContext);
        builder.setContentTitle(displayName);
        builder.setContentText(singleSummary);

        Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        intent.setAction(broadCax);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", conversationId);
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        } else if(conversationId > 0) {
            intent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", conversationId);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        if (onlySmsType) {
            builder.setSmallIcon(R.drawable.ic_stat_notify_sms);
        } else {
            builder.setSmallIcon(R.drawable.ic_stat_notify_im);
        }

        // processing inbox style
        if (countMessages > 1) {
            inboxStyle.setSummaryText(mAppContext.getString(R.string.tTotalNumberOfSessions));

            if (onlySmsType) {
                inboxStyle.setBigContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadSms), countMessages));
                builder.setContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadSms), countMessages));
            } else {
                inboxStyle.setBigContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadIm), countMessages));
                builder.setContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadIm), countMessages));
            }

            builder.setStyle(inboxStyle);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(msgValue);
            builder.setStyle(bigTextStyle);
            builder.setContentText(msgValue);

            if (onlySmsType) {
                builder.setContentTitle(mAppContext.getString(R.string.tSingleUnreadSms));
            } else {
                builder.setContentTitle(mAppContext.getString(R.string.tSingleUnreadIm));
            }
        }

        // The badge number is the number of conversations, not the number of messages.
        builder.setNumber(messages.size());

        addActionButtons(builder, conversationId, notificationId, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (type == ENotificationType.UnreadIM) {
                builder.setGroup("NOTIFICATION_GROUP_IM");
            } else {
                builder.setGroup("NOTIFICATION_GROUP_SMS");
            }
            builder.setGroupSummary(false);
        }

        NotificationHelper.postNotification(notificationId, builder.build(), mNotificationManager);

        NotificationHelper.addToActiveMap(type, notificationId);
    }

    /**
     * Posts one MessagingStyle notification for a chat room under an id derived from the chat room
     * id. Each sender name comes from a local contact, else a buddy found by its XMPP buddy key,
     * else the address without its domain; an empty address leaves the name null. Actions are
     * added inline with the group flag set to true.
     */
    private void processingGroupChatIM(ConversationListItemData conversationData, List<MessageNotificationData> messages, boolean playSound) {
        final ENotificationType type = ENotificationType.UnreadIM;

        String idsStringShort = mAppContext.getString(R.string.tSingleUnreadIm);
        String idsStringLong = mAppContext.getString(R.string.tMultipleUnreadIm);

        final int notificationId = NotificationHelper.generateNotificationId(conversationData.getChatRoom().getId());
        // Unlike processingIM, the subtext counts the messages passed in: 1 gives the single
        // string, 3 formats the multiple string with 3.
        String text = messages.size() == 1 ? idsStringShort : String.format(idsStringLong, messages.size());
        // On API 24 and above the title stays null and the conversation title set on the
        // MessagingStyle names the room; older versions get a fixed title and a content text.
        String displayName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? null : mAppContext.getString(R.string.tGroupChat);
        String contentText = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            contentText = messages.size() == 1 ? idsStringShort : String.format(idsStringLong, messages.size());
        }

        // processing messaging style
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(mAppContext.getString(R.string.tYou));
        messagingStyle.setConversationTitle(conversationData.getChatRoom().getMembers().getShortParticipantList(mAppContext));
        messagingStyle.setGroupConversation(true);

        ArrayList<Long> ids = new ArrayList<>();

        for (MessageNotificationData data : messages) {
            String remoteAddress = data
                    .getRemoteAddress();
            Contact contact = BriaGraph.INSTANCE.findContactByNumber(remoteAddress);
            String contactName = null;

            if (contact == null) {
                if (!TextUtils.isEmpty(remoteAddress)) {
                    String buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, conversationData.getChatRoom().getAccountId(),
                            remoteAddress);
                    Buddy buddy = mBuddies.getBuddyByNewKey(buddyKey);
                    if (buddy != null) {
                        contactName = buddy.getDisplayName();
                    } else {
                        contactName = ImpsUtils.removeDomainFromAddress(remoteAddress);
                    }
                }
            } else {
                contactName = contact.getDisplayName();
            }

            String messageText = data.getText();

            messageText = EmoticonUtils.injectEmoticons(messageText);

            messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(
                    messageText,
                    data.getTime(),
                    contactName));

            ids.add(data.getId());
        }

        // Ids are stored before the empty check, so an empty list still replaces the previous
        // mapping for this id.
        mCurrentMessageIdsNotificationMap.put(notificationId, ids);

        // nothing to display
        if (messagingStyle.getMessages().size() == 0) {
            return;
        }

        // group chat
        final long conversationId = conversationData.getChatRoom().getId();

        String channelId = mPhoneController.getIncomingCall() == null ? "im_channel_id_updated_updated" : "silent_channel_id";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, channelId)
                .setShowWhen(false);

        if (playSound) {
            NotificationMessagesHelper.setSoundAndVibration(builder, mOwnPresenceManager, mAppContext);
        }

        builder.setCategory(Notification.CATEGORY_MESSAGE);

        // handle notification dismissed event
        Intent notificationDismissedIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        notificationDismissedIntent.putExtra("notification_dismissed_id", notificationId);
        notificationDismissedIntent.setAction("NOTIFICATION_DISMISSED_MESSAGE");

        builder.setDeleteIntent(PendingIntent.getService(mAppContext.getApplicationContext(), notificationId, notificationDismissedIntent, PendingIntent.FLAG_IMMUTABLE));
        builder.setWhen(conversationData.getChatRoom().getModTime());
        builder.setAutoCancel(true);
        NotificationHelper.setLightsOn(builder, mSettings, mAppContext);

        builder.setContentTitle(displayName);

        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.ic_stat_notify_im);
        builder.setLargeIcon(BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.icon_group_disabled));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSubText(text);
        }

        Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        intent.setAction("ACTION_SHOW_CHAT_ROOM");

        intent.putExtra("SHOW_CHAT_ROOM_EXTRA_ID", conversationId);

        PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        builder.setStyle(messagingStyle);

        // Colour comes from the ColorBrandTint setting string via Coloring.decodeColor, while the
        // other builders use BrandColors.
        String colorStr = mSettings.getStr(ESetting.ColorBrandTint);
        int color = Coloring.decodeColor(colorStr);
        builder.setColor(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // reply action
            Intent replyIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
            replyIntent.setAction("NOTIFICATION_REPLY_ACTION");
            replyIntent.putExtra(NOTIFICATION_ID, notificationId);
            replyIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", conversationId);
            replyIntent.putExtra("NOTIFICATION_EXTRA_IM_IS_GROUP_CHAT", true);

            RemoteInput remoteInput = new RemoteInput
                    .Builder(NOTIFICATION_KEY_TEXT_REPLY)
                    .setLabel(mAppContext.getString(R.string.tReplyLabel))
                    .build();

            // Mutable for the same reason as in addActionButtons: the system fills the RemoteInput
            // result into the intent.
            PendingIntent replyPendingIntent = PendingIntent.getService(mAppContext, notificationId, replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                    R.drawable.ic_reply,
                    mAppContext.getString(R.string.tReply),
                    replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .build();
            builder.addAction(action);

            // mark as read action
            Intent markAsReadIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
            markAsReadIntent.setAction("NOTIFICATION_MARK_AS_READ_CHATROOM");
            markAsReadIntent.putExtra(NOTIFICATION_MARK_AS_READ_EXTRA, conversationId);
            markAsReadIntent.putExtra(NOTIFICATION_ID, notificationId);

            PendingIntent readMarkPendingIntent = PendingIntent.getService(mAppContext, notificationId, markAsReadIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            action = new NotificationCompat.Action.Builder(
                    R.drawable.ic_mark_as_read,
                    mAppContext.getString(R.string.tMarkAsRead),
                    readMarkPendingIntent).build();
            builder.addAction(action);

            // muted action
            Intent muteIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
            muteIntent.setAction("NOTIFICATION_SNOOZE");
            muteIntent.putExtra(NOTIFICATION_SNOOZE_EXTRA, notificationId);
            muteIntent.putExtra(NOTIFICATION_SNOOZE_IM_TEXT_EXTRA, conversationId);
            muteIntent.putExtra(NOTIFICATION_SNOOZE_IS_GROUP_CHAT, true);

            PendingIntent mutePendingIntent = PendingIntent.getService(mAppContext, notificationId, muteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            action = new NotificationCompat.Action.Builder(
                    R.drawable.ic_snooze,
                    mAppContext.getString(R.string.tSnooze),
                    mutePendingIntent)
                    .build();
            builder.addAction(action);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup("NOTIFICATION_GROUP_IM");
            builder.setGroupSummary(false);
        }

        NotificationHelper.postNotification(notificationId, builder.build(), mNotificationManager);
        NotificationHelper.addToActiveMap(type, notificationId);
    }

    /**
     * Builds a group summary for IM or SMS. Sound and vibration are always applied, because with
     * GROUP_ALERT_SUMMARY only the summary alerts. The group key must match the one the child
     * notifications use; any other type throws IllegalStateException after logging it.
     */
    private NotificationCompat.Builder createSummaryBuilder(int notificationId, ENotificationType type) {
        int color = mBrandColors.getColorBrandTint();
        String channelId = mPhoneController.getIncomingCall() == null ? "im_channel_id_updated_updated" : "silent_channel_id";
        NotificationCompat.Builder groupSummaryBuilder = new NotificationCompat.Builder(mAppContext, channelId)
                .setColor(color)
                .setContentTitle(mAppContext.getString(R.string.app_name))
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);

        NotificationMessagesHelper.setSoundAndVibration(groupSummaryBuilder, mOwnPresenceManager, mAppContext);

        Intent summaryIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());

        if (type == ENotificationType.UnreadIM) {
            summaryIntent.setAction("NOTIFICATION_UNREAD_IM");
            groupSummaryBuilder
                    .setSmallIcon(R.drawable.ic_stat_notify_im)
                    .setGroup("NOTIFICATION_GROUP_IM");
        } else if (type == ENotificationType.UnreadSMS) {
            summaryIntent.setAction("NOTIFICATION_UNREAD_SMS");
            groupSummaryBuilder
                    .setSmallIcon(R.drawable.ic_stat_notify_sms)
                    .setGroup("NOTIFICATION_GROUP_SMS");
        } else {
            if (type != null) {
                Log.e(TAG, "type: " + type.name());
            }
            throw new IllegalStateException("notification type should be set");
        }

        PendingIntent summaryPendingIntent = PendingIntent.getActivity(mAppContext, notificationId, summaryIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        groupSummaryBuilder.setContentIntent(summaryPendingIntent);

        return groupSummaryBuilder;
    }

    /**
     * Shows a short status on the silent channel and cancels it 1000 ms later through the
     * main-thread handler.
     */
    private void buildReply() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, "silent_channel_id")
                .setSmallIcon(R.drawable.ic_stat_notify_im)
                .setContentText(mAppContext.getString(R.string.tMessageReplied));

        NotificationHelper.postNotification(REPLY_STATUS_ID, builder.build(), mNotificationManager);

        mHandler.postDelayed(() -> NotificationHelper.cancelNotification(REPLY_STATUS_ID, mNotificationManager), 1000);
    }

    /**
     * Hides a one-to-one or SMS notification now and reposts it after NotificationsSnoozeTime
     * seconds. The cancel runs on the IM executor; when the type's active set then holds at most
     * one id, the summary is cancelled too. The delayed repost reloads unread messages from the
     * database, so messages read in the meantime are not shown again.
     */
    public void snoozeOneOnOne(final int notificationId, final long conversationId) {
        mImExecutorService.execute(() -> {
            ImConversationData conversationData = mImData.getConversationById(conversationId);

            if (conversationData == null) {
                return;
            }

            if (conversationData.isImType()) {
                NotificationHelper.cancelNotifications(notificationId, ENotificationType.UnreadIM, mNotificationManager);

                if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                    if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM).size() <= 1) {
                        NotificationHelper.cancelNotifications(GROUP_SUMMARY_ID_IM, ENotificationType.UnreadIM, mNotificationManager);

                        if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                            NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM).remove(GROUP_SUMMARY_ID_IM);
                        }
                    }
                }
            } else {
                NotificationHelper.cancelNotifications(notificationId, ENotificationType.UnreadSMS, mNotificationManager);

                if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null) {
                    if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS).size() <= 1) {
                        NotificationHelper.cancelNotifications(GROUP_SUMMARY_ID_SMS, ENotificationType.UnreadSMS, mNotificationManager);

                        if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null) {
                            NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS).remove(GROUP_SUMMARY_ID_SMS);
                        }
                    }
                }
            }

            // Stored in mSnoozeRunnable so destroy can remove it; a later snooze overwrites the
            // reference.
            Runnable snoozeRunnable = mSnoozeRunnable = () -> {
                ImConversationData snoozedConversation = mImData.getConversationById(conversationId);

                if (snoozedConversation == null) {
                    return;
                }

                ConversationListItemData conversationListItemData = new ConversationListItemData(mAppContext, snoozedConversation);
                List<MessageNotificationData> list = mapInstantMessagesDataWithUniqueData(mImData.getUnreadMessagesForConversation(conversationId));

                // An empty list means everything was read during the snooze, so nothing is
                // reposted.
                if (list == null || list.size() == 0) return;

                processingIM(conversationListItemData, list, true, null);

                if (!snoozedConversation.isSMSType()) {
                    if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                        Set<Integer> set = NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM);

                        // create summary message if needed
                        if (set != null && !set.contains(GROUP_SUMMARY_ID_IM)) {
                            if (set.size() >= 1) {
                                NotificationCompat.Builder groupSummaryBuilder = createSummaryBuilder(GROUP_SUMMARY_ID_IM, ENotificationType.UnreadIM);

                                groupSummaryBuilder.setWhen(snoozedConversation.getModTime());

                                NotificationHelper.postNotification(GROUP_SUMMARY_ID_IM, groupSummaryBuilder.build(), mNotificationManager);

                                set.add(GROUP_SUMMARY_ID_IM);
                            }
                        }
                    }
                } else {
                    if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null) {
                        Set<Integer> set = NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS);

                        // create summary message if needed
                        if (set != null && !set.contains(GROUP_SUMMARY_ID_SMS)) {
                            if (set.size() >= 1) {
                                NotificationCompat.Builder groupSummaryBuilder = createSummaryBuilder(GROUP_SUMMARY_ID_SMS, ENotificationType.UnreadSMS);

                                groupSummaryBuilder.setWhen(snoozedConversation.getModTime());

                                NotificationHelper.postNotification(GROUP_SUMMARY_ID_SMS, groupSummaryBuilder.build(), mNotificationManager);

                                set.add(GROUP_SUMMARY_ID_SMS);
                            }
                        }
                    }
                }
            };
            // The setting is read in seconds: 300 schedules the repost after 300000 ms on the main
            // looper.
            mHandler.postDelayed(snoozeRunnable, mSettings.getInt(ESetting.NotificationsSnoozeTime) * 1000);
        });
    }

    /**
     * Same flow as snoozeOneOnOne for a chat room, except the delayed repost uses the messages in
     * mCurrentGroupChatNotificationMap rather than the database; if a later update removed the
     * room from that snapshot, nothing is reposted.
     */
    public void snoozeGroupChat(final int notificationId, final long conversationId) {
        mImExecutorService.execute(() -> {
            ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(conversationId);

            if (chatRoom == null) {
                return;
            }

            NotificationHelper.cancelNotifications(notificationId, ENotificationType.UnreadIM, mNotificationManager);

            if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM).size() <= 1) {
                    NotificationHelper.cancelNotifications(GROUP_SUMMARY_ID_IM, ENotificationType.UnreadIM, mNotificationManager);

                    if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                        NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM).remove(GROUP_SUMMARY_ID_IM);
                    }
                }
            }

            Runnable snoozeRunnable = mSnoozeRunnable = () -> {
                ChatRoom snoozedChatRoom = mImData.getChatRepo().getChatRoom(conversationId);

                if (snoozedChatRoom == null) {
                    return;
                }

                ConversationListItemData conversationListItemData = new ConversationListItemData(mAppContext, snoozedChatRoom);
                List<MessageNotificationData> list = mCurrentGroupChatNotificationMap.get(conversationId);

                if (list == null || list.size() == 0) return;

                processingGroupChatIM(conversationListItemData, list, true);

                if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                    Set<Integer> set = NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM);

                    // create summary message if needed
                    if (set != null && !set.contains(GROUP_SUMMARY_ID_IM)) {
                        if (set.size() >= 1) {
                            NotificationCompat.Builder groupSummaryBuilder = createSummaryBuilder(GROUP_SUMMARY_ID_IM, ENotificationType.UnreadIM);

                            groupSummaryBuilder.setWhen(snoozedChatRoom.getModTime());

                            NotificationHelper.postNotification(GROUP_SUMMARY_ID_IM, groupSummaryBuilder.build(), mNotificationManager);

                            set.add(GROUP_SUMMARY_ID_IM);
                        }
                    }
                }
            };
            mHandler.postDelayed(snoozeRunnable, mSettings.getInt(ESetting.NotificationsSnoozeTime) * 1000);
        });
    }

    /**
     * Runs on the IM executor. For IM it empties the group-chat snapshot and removes IM
     * conversations; for SMS it removes SMS conversations. Entries whose conversation row is
     * missing stay. It works on whichever map the field holds when the task runs, and removing
     * through the key-set iterator is allowed on a ConcurrentHashMap.
     */
    private void clearMessagesFromCurrentMap(boolean isImType) {
        mImExecutorService.execute(() -> {

            if (isImType) {
                mCurrentGroupChatNotificationMap.clear();
            }

            Iterator<Long> iterator = (isImType ? mCurrentImNotificationMap : mCurrentSmsNotificationMap).keySet().iterator();

            while (iterator.hasNext()) {
                Long conversationId = iterator.next();
                ImConversationData conversationData = mImData.getConversationById(conversationId);

                if (conversationData != null && ((isImType && conversationData.isImType()) || (!isImType && conversationData.isSMSType()))) {
                    iterator.remove();
                }
            }
        });
    }

    /**
     * Mirrors how ids were posted: a per-conversation id on API 24 and above, the type ordinal
     * below, where one notification covers the whole type.
     */
    private int getNotificationId(Long conversationId, Boolean isImType) {
        int id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                NotificationHelper.generateNotificationId(conversationId) : (isImType ? ENotificationType.UnreadIM.ordinal() : ENotificationType.UnreadSMS.ordinal());

        return id;
    }

    /**
     * Nothing is cancelled when the conversation row is gone. The id is removed from both active
     * sets, so no stale entry is left in either set.
     */
    private void cancelUnreadMessages(Long conversationId) {
        ImConversationData conversationData = mImData.getConversationById(conversationId);

        if (conversationData == null) {
            return;
        }

        int notificationId = getNotificationId(conversationData.getId(), conversationData.isImType());

        NotificationHelper.cancelNotification(notificationId, mNotificationManager);

        if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
            NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM).remove(notificationId);
        }

        if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null) {
            NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS).remove(notificationId);
        }
    }

    /**
     * Converts database messages into notification entries, skipping file transfers; every entry
     * is marked as not from a group chat and takes the message's mod time as its time.
     */
    private static List<MessageNotificationData> mapInstantMessagesDataWithUniqueData(List<InstantMessageData> data) {
        List<MessageNotificationData> messages = new ArrayList<>();

        for (InstantMessageData instantMessageData : data) {
            if (FileTransferExtensionsKt.isTransfer(instantMessageData)) {
                continue;
            }

            MessageNotificationData notificationData = new MessageNotificationData(instantMessageData.getId(), false, instantMessageData.getMessage());

            notificationData.setConversationId(instantMessageData.getConversationId());
            notificationData.setTime(instantMessageData.getModTime());
            notificationData.setRemoteAddress(instantMessageData.getRemoteAddress());
            notificationData.setStatus(instantMessageData.getStatus());

            messages.add(notificationData);
        }

        return messages;
    }
}
