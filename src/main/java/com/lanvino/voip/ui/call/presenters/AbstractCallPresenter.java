/*
 * Drives the in-call screen state. It listens to the calls API, the phone, video, collaboration
 * and buddy controllers, and turns their callbacks into per-view ViewProperties records that views
 * read after a VIEW_PROPERTIES_UPDATED event. Each refresh follows one path: a callback changes
 * presenter fields or settings, updateViewProperties(viewId) recomputes one record from the
 * current call state, and a fire method emits only the ids whose registered records report an
 * update. onCreate must run first, because it builds the caches, the mute roulette and the
 * listeners and stores the calls API that every call getter reads; onDestroy undoes this. Contact
 * and photo lookups run on the io scheduler, are cached per call id, and always run contact first,
 * photo second. The class also exposes the user commands the call screen invokes, such as mute,
 * hold, recording, transfer, park, collab mute and video floor.
 */
package com.lanvino.voip.ui.call.presenters;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.calllog.CallReminders;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.controller.collaboration.utils.MuteRoulette;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.phone.CallQuality;
import com.lanvino.common.controller.phone.CallQualityObservable;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.ICallsApi;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.notification.NotificationInCall;
import com.lanvino.common.observers.EMediaStatus;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EAudioOutput;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.main.dialer.starcodes.StarCodesPresenter;
import com.counterpath.sdk.pb.VccsConference;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import static com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_CALL_MICROPHONE;
import static com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_RECORD_AUDIO_CALL_COMMAND;
import static com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_RECORD_AUDIO_FROM_OTHER;

/**
 * Base presenter for the call screens. updateViewProperties is public and not final, so a subclass
 * can override it to handle view ids that no case here covers. Ids with no matching case keep
 * whatever values their records already hold.
 */
@SuppressWarnings({"PMD.TooManyMethods", "PMD.GodClass", "PMD.NPathComplexity", "CPD-START"})
public abstract class AbstractCallPresenter extends AbstractPresenter {
    private static final String TAG = "AbstractCallPresenter";

    //<editor-fold desc="Constants">
    public static final int MESSAGING_DEBOUNCE = 500;
    //</editor-fold>

    //<editor-fold desc="Enums">
    public enum Events implements IPresenterEventTypeEnum {
        /**
         * Event kinds the call views react to. Several carry a payload: VIEW_PROPERTIES_UPDATED
         * carries a list of view ids; NOTIFICATION, SHOW_TOAST and JOIN_LINK_READY carry a string;
         * DEVICE_ORIENTATION_CHANGED carries the orientation in degrees.
         */
        VIEW_PROPERTIES_UPDATED,
        DEVICE_ORIENTATION_CHANGED,
        NOTIFICATION,
        CALL_RECORD_PERMISSION_MISSING,
        REQUEST_DTMF,
        /**
         * Fired by onNewCall when a new outgoing call is not the most important call while an
         * incoming call is still present.
         */
        OVERLAPPING_OUTGOING_CALL,
        CALL_ENDED,
        CALL_ACCEPTED,
        /**
         * Fired on every tick of the interval timer, right after the call timer view is refreshed.
         */
        ON_TIMER,
        CONTACT_PHOTO_LOADED,
        COLLAB_CHAT_LOADED,
        /**
         * Fired by finalizeWork once no call remains and no collab overlay needs to stay on
         * screen.
         */
        NO_CALLS,
        REMOTE_HELD,
        /**
         * Fired whenever a participant counter or the unread chat count produces a visible,
         * non-zero badge. It can fire again on each recompute while the count stays positive.
         */
        UI_NOTIFICATION_REQUIRED,
        JOIN_LINK_READY,
        SHOW_TOAST,
        SHOW_MAX_CALLS_REACHED_DIALOG,
    }

    // Status shown on the collaboration overlay. Each constant binds an icon, a title and a
    // subtitle resource. IN_CALL is the default and hides the overlay; during a collab session
    // every other status shows it. updateViewProperties reads these through getIcon, getTitle and
    // getSubtitle.
    public enum CollabCallStatus {
        WAIT_FOR_HOST(
                R.drawable.ic_conference_waiting,
                R.string.tCollab_WaitingForHost,
                R.string.tCollab_ConferenceWillBegin),
        CONNECTING(
                R.drawable.ic_conference_waiting,
                R.string.tCollab_PleaseWaitAsHost,
                R.string.tCollab_PleaseWait),
        IN_CALL(
                R.drawable.vccs_presenterfilled,
                R.string.tCollab_ConferenceInProgress,
                R.string.tCollab_NoActiveConference),
        CLOSED(
                R.drawable.ic_conference_closed,
                R.string.tCollab_ConferenceClosed,
                R.string.tCollab_ConferenceFinished),
        NETWORK_ISSUE(
                R.drawable.ic_conference_warning,
                R.string.tCollab_ConferenceDisconnected,
                R.string.tCollab_NetworkIssue),
        KICKED(
                R.drawable.ic_conference_closed,
                R.string.tCollab_DisconnectedByHost,
                R.string.tCollab_HostRemovedYouFromTheConference),
        LOCKED(
                R.drawable.ic_conference_warning,
                R.string.tCollab_ConferenceLocked,
                R.string.tCollab_YourHostHasLockedTheConferenceAndYouHaveNoAccessToJoin),
        PIN_REQUIRED(
                R.drawable.ic_conference_warning,
                R.string.tCollab_PinPasscodeRequired,
                R.string.tCollab_PleaseEnterPinPasscodeToJoinTheConference),
        CONNECTION_FAILED(
                R.drawable.ic_conference_warning,
                R.string.tCollab_Error_ConnectionFailed,
                R.string.tCollab_Error_CouldNotConnectToTheConference);

        private final int mIconId;
        private final int mTitleId;
        private final int mSubtitleId;

        CollabCallStatus(int iconId, int titleId, int subtitleId) {
            mIconId = iconId;
            mTitleId = titleId;
            mSubtitleId = subtitleId;
        }

        /**
         * Loads the icon through ContextCompat first, and falls back to Resources.getDrawable only
         * when that returns null.
         */
        public Drawable getIcon(Context context) {
            Drawable drawable = ContextCompat.getDrawable(context, mIconId);
            if (drawable != null) {
                return drawable;
            }
            return context.getResources().getDrawable(mIconId);
        }

        public String getTitle(Context context) {
            return context.getString(mTitleId);
        }

        public String getSubtitle(Context context) {
            return context.getString(mSubtitleId);
        }
    }

    // Links each preview kind to the boolean setting that stores its visibility and to three view
    // ids: its toggle button, its media surface and its container. toggleMediaPreviewVisibility
    // flips the setting and refreshes these three ids.
    public enum MediaPreview {
        VIDEO_LOCAL(ESetting.VideoLocalPreviewVisible, R.id.call_screen_local_video_toggle, R.id.local_video_surface, R.id.video_screen_local_container),
        VIDEO_REMOTE(ESetting.VideoRemotePreviewVisible, R.id.call_screen_remote_video_toggle, R.id.remote_video_surface, R.id.call_screen_remote_video_container),
        SCREENSHARE(ESetting.ScreenSharePreviewVisible, R.id.call_screen_screenshare_toggle, R.id.video_screen_screenshare, R.id.video_screen_screenshare_container);

        public ESetting setting;
        public int toggleButtonId;
        public int mediaPreviewId;
        public int previewContainerId;

        MediaPreview(ESetting setting, int toggleButtonId, int mediaPreviewId, int previewContainerId) {
            this.setting = setting;
            this.toggleButtonId = toggleButtonId;
            this.mediaPreviewId = mediaPreviewId;
            this.previewContainerId = previewContainerId;
        }

        /**
         * Builds the key from the constant name; for example, VIDEO_LOCAL gives
         * "KEY_MEDIA_PREVIEW_VIDEO_LOCAL".
         */
        public String getKey() {
            return "KEY_MEDIA_PREVIEW_" + this.name().toUpperCase();
        }
    }

    //</editor-fold>

    public static class UnreadImIndicatorData {
        /**
         * Badge state emitted by getUnreadImIndicatorObservable. When the badge shows, isVisible
         * is true and text is a count of at most "9+". When it is hidden, isVisible is false and
         * text is empty.
         */
        public boolean isVisible;
        public String text;
    }

    //<editor-fold desc="Fields">
    private Map<Integer, ViewProperties> mViewPropertiesMap = new ConcurrentHashMap<>();

    // A Handler built with no arguments binds to the looper of the thread that constructs the
    // presenter, so every timer tick runs on that thread.
    private Handler mLocalTimerLoop = new Handler();
    // Delay between timer ticks in milliseconds. At 1000, the call clock and the ON_TIMER event
    // update once per second.
    private int mRepeatInterval = 1000;
    private Runnable mRepeater;

    // Stays -1 until onCreate finds an active call or onActiveCallChanged reports one.
    private int mLastActiveCallId = -1;
    // onCreate and onActiveCallChanged copy this from isVideo. onCallUpdated recomputes it with a
    // stricter rule that also requires an unheld, non-conference, ACTIVE call with video enabled.
    private boolean mLastIsVideo;
    private boolean mLastWasCollab;
    // Holds the screen width and the height left after subtracting the status and navigation bars;
    // computed in onCreate.
    private int[] mPhotoSize;
    // Contact cache keyed by call id and filled by updateContact. A null value means the call had
    // already ended when the lookup finished.
    private SparseArrayCompat<Contact> mContacts;
    // Photo cache keyed by call id. A null value makes getCallAvatar fall back to the default
    // avatar.
    private SparseArrayCompat<Bitmap> mPhotos;
    // Pending photo loads keyed by call id, kept so that a newer load, an ended call or onDestroy
    // can dispose them.
    private SparseArrayCompat<Disposable> mPhotoOperations;
    private SparseArrayCompat<Disposable> mContactOperations;
    // Latest result from the mute roulette. It is null until notifyVccsMuteStateChanged or
    // changeVccsMuteState first computes it, and the mute icon cases leave their images alone
    // until then.
    private MuteRoulette.MuteInfo mVccsMuteInfo;
    private MuteRoulette mMuteRoulette;
    // The first value counts participants who joined and the second those who left since the
    // changes were last seen. markParticipantChangesSeen resets both to zero.
    private Pair<Integer, Integer> mVccsParticipantsCountDelta = Pair.create(0, 0);
    // Drives the collab overlay and its icon, title and subtitle. Collab callbacks, call callbacks
    // and finalizeWork all write it, so the status shown is whichever write came last.
    protected CollabCallStatus mCollabCallStatus = CollabCallStatus.IN_CALL;
    // When true while a screenshare is shown, the call controls, hangup and video buttons are
    // hidden so the zoomed screenshare has the screen.
    protected boolean mScreenShareZoomActive = false;

    // Call quality subscription, opened in onCreate and disposed in onDestroy.
    private Disposable mCallQualityDisposable;

    // Assigned in onCreate; every call getter reads it, so none of them works before onCreate.
    private ICallsApi mCallsApi;

    // The most recent invite-link request. copyVccsLink disposes the previous one before starting
    // another, and onDestroy disposes the last.
    private Disposable mInviteDisposable;

    //</editor-fold>

    // ------------------------------ common getters
    //------ Controller getters
    private ChatApi getChatApi() {
        // These controller getters resolve through the shared graph singleton on every call; no
        // reference is cached.
        return BriaGraph.INSTANCE.getChatApi();
    }

    private ImData getImData() {
        return BriaGraph.INSTANCE.getImData();
    }

    private CollaborationController getCollaborationController() {
        return BriaGraph.INSTANCE.getCollaborationController();
    }

    private VideoController getVideoController() {
        return BriaGraph.INSTANCE.getVideoController();
    }

    private ISettings<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private PhoneController getPhoneCtrl() {
        return BriaGraph.INSTANCE.getPhoneCtrl();
    }

    private NotificationInCall getNotificationInCall() {
        return BriaGraph.INSTANCE.getNotificationInCall();
    }

    private CallReminders getCallReminders() {
        return BriaGraph.INSTANCE.getCallReminders();
    }
    //</editor-fold>

    //<editor-fold desc="Life cycles">

    @Override
    public void onCreate() {
        super.onCreate();

        // When the controller asks to keep the collab overlay, the presenter starts in KICKED if
        // the participant was kicked and in LOCKED otherwise. This keeps the overlay visible
        // instead of the IN_CALL default.
        if (getCollaborationController().shouldKeepCollabOverlayScreen()) {
            mCollabCallStatus = getCollaborationController().isParticipantKicked() ?
                    CollabCallStatus.KICKED : CollabCallStatus.LOCKED;
        }

        // For example, a 1080x2340 screen with a 63 px status bar and a 126 px navigation bar
        // gives a photo size of 1080 by 2151.
        final Point screenSize = AndroidUtils.Screen.getScreenSize(getContext());
        final int chromeHeight = AndroidUtils.getStatusBarHeight(getContext())
                + AndroidUtils.getNavigationBarHeight(getContext());
        mPhotoSize = new int[]{screenSize.x, screenSize.y - chromeHeight};
        mContacts = new SparseArrayCompat<>();
        mPhotos = new SparseArrayCompat<>();
        mPhotoOperations = new SparseArrayCompat<>();
        mContactOperations = new SparseArrayCompat<>();

        // Colors for the mute roulette are decoded from setting strings. Both the muted cutout and
        // the half-muted cutout use the brand default color.
        final int mutedDotColorText = Coloring.decodeColor(getSettings().getStr(ESetting.ColorCallText));
        final int mutedColorCutout = Coloring.decodeColor(getSettings().getStr(ESetting.ColorBrandDefault));
        final int halfMuteColorCutout = Coloring.decodeColor(getSettings().getStr(ESetting.ColorBrandDefault));

        // Registers one cutout drawable and one overlay drawable for each mute combination. The
        // roulette later picks from them when notifyVccsMuteStateChanged or changeVccsMuteState
        // asks for the current mute info.
        mMuteRoulette = MuteRoulette.builder(getContext())
                .setCutoutNone(R.drawable.vccs_mute_cutout_none)
                .setCutoutRedBlue(R.drawable.vccs_mute_cutout_red_blue)
                .setCutoutAll(R.drawable.vccs_mute_cutout_all)
                .setCutoutLocked(R.drawable.vccs_mute_cutout_locked)
                .setCutoutRed(R.drawable.vccs_mute_cutout_red)
                .setCutoutBlue(R.drawable.vccs_mute_cutout_blue)
                .setOverlayLocked(R.drawable.vccs_mute_overlay_locked)
                .setOverlayRedBlue(R.drawable.vccs_mute_overlay_red_blue)
                .setOverlayAll(R.drawable.vccs_mute_overlay_all)
                .setOverlayRed(R.drawable.vccs_mute_overlay_red)
                .setOverlayBlue(R.drawable.vccs_mute_overlay_blue)
                .setColors(mutedDotColorText, mutedColorCutout, halfMuteColorCutout)
                .create();

        // The listeners are instance fields, so the presenter keeps them for its whole life. Each
        // registration made here is undone in onDestroy.
        getCollaborationController().getObservable().attachWeakObserver(mCollabListener);
        BriaGraph.INSTANCE.getBuddies().getObservable().attachWeakObserver(mBuddyListener);

        // Stores the calls API before any call getter is used, because getActiveCall and the
        // others read this field.
        mCallsApi = getPhoneCtrl().getCallsApi();
        mCallsApi.addListener(mCallsApiListener);
        getPhoneCtrl().getObservable().attachWeakObserver(mPhoneCtrlListener);
        getVideoController().getObservable().attachWeakObserver(mVideoControllerListener);

        // Seeds the last-call fields from a call already in progress, so they are set even if no
        // active-call change is reported later.
        CallInfo activeCall = getActiveCall();
        if (activeCall != null) {
            mLastActiveCallId = activeCall.getCallId();
            mLastIsVideo = activeCall.isVideo();
            mLastWasCollab = getCollaborationController().isConferenceCall(mLastActiveCallId);
        }

        // If the conference chat already exists when the presenter is created, the chat-started
        // handler is replayed so the chat views and the COLLAB_CHAT_LOADED event are not missed.
        if (isCollabChatAvailable()) {
            mCollabListener.onCollabChatStarted();
        }

        // Every call quality change refreshes the quality icon and text. Errors go to CrashInDebug
        // and end the subscription.
        mCallQualityDisposable = CallQualityObservable.getObservable()
                .subscribe(
                        this::onCallQualityChanged,
                        e -> CrashInDebug.with(TAG, e));
    }

    @Override
    protected void onSubscribe() {
        super.onSubscribe();
        // Starts the timer; its first tick runs synchronously, before the rest of this method.
        startIntervalTimer();
        // Recomputes the collab mute info and fires an event for the mute views on every
        // subscribe.
        notifyVccsMuteStateChanged(true);
        // When the collab connection is up, the active call is not yet a collab call and the
        // controller reports connecting, the overlay switches to CONNECTING.
        if (isCollabConnectionAvailable() && !isCollabCall() && isCollabStatusConnecting()) {
            mCollabCallStatus = CollabCallStatus.CONNECTING;
        }
        updateAllViewProperties(true);
        // With a call present, the contact lookup starts and later chains into the photo. With no
        // call at all, finalizeWork fires NO_CALLS unless a collab state keeps the screen open.
        CallInfo mostImportantCall = getMostImportantCall();
        if (mostImportantCall != null) {
            updateContact(mostImportantCall);
        } else {
            finalizeWork();
        }
    }

    @Override
    protected void onUnsubscribe() {
        super.onUnsubscribe();
        // No view is subscribed after this, so the clock stops; the next onSubscribe restarts it.
        stopIntervalTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes each registration from onCreate, disposes both subscriptions and every pending
        // lookup, and only then empties the caches, so no late result can write into them.
        getCollaborationController().getObservable().detachObserver(mCollabListener);
        BriaGraph.INSTANCE.getBuddies().getObservable().detachObserver(mBuddyListener);
        dispose(mCallQualityDisposable);
        dispose(mInviteDisposable);
        mCallsApi.removeListener(mCallsApiListener);
        getPhoneCtrl().getObservable().detachObserver(mPhoneCtrlListener);
        getVideoController().getObservable().detachObserver(mVideoControllerListener);
        cancelAllPhotoUpdates();
        cancelAllContactUpdates();
        mPhotos.clear();
        mContacts.clear();
    }
    //</editor-fold>

    public boolean shouldHangupActiveCall() {
        // Always false here; subclasses can override it.
        return false;
    }

    //<editor-fold desc="Call getters">
    protected ICallsApi getCallsApi() {
        return mCallsApi;
    }

    protected CallInfo getMostImportantCall() {
        return getCallsApi().getMostImportantCall();
    }

    protected CallInfo getActiveCall() {
        return getCallsApi().getActiveCall();
    }

    protected CallInfo getIncomingCall() {
        return getCallsApi().getIncomingCall();
    }

    protected CallInfo getOutgoingCall() {
        return getCallsApi().getOutgoingCall();
    }

    protected int getLastActiveCallId() {
        return mLastActiveCallId;
    }

    protected boolean getLastIsVideo() {
        return mLastIsVideo;
    }
    //</editor-fold>

    //<editor-fold desc="ViewProperties">
    public boolean isActiveRemoteVideo() {
        // True only when an active call is a video call and is currently receiving video.
        return getActiveCall() != null &&
                getActiveCall().isVideo() &&
                getActiveCall().isReceivingVideo();
    }

    public boolean isPipFeatureEnabled() {
        return getSettings().getBool(ESetting.FeaturePictureInPictureMode);
    }

    // On Android O and later, this resolves the app's uid and asks AppOpsManager whether the
    // picture-in-picture op is MODE_ALLOWED. Older releases, a missing AppOps or package manager,
    // and an unknown package all return false; the last case is also reported to CrashInDebug.
    public boolean isPipPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final AppOpsManager appOpsManager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                final PackageManager packageManager = getContext().getPackageManager();
                if (packageManager != null) {
                    final String packageName = getContext().getApplicationContext().getPackageName();

                    try {
                        int uid = packageManager.getPackageUid(packageName, PackageManager.GET_META_DATA);
                        return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, uid, packageName)
                                == AppOpsManager.MODE_ALLOWED;
                    } catch (PackageManager.NameNotFoundException e) {
                        CrashInDebug.with(TAG, e);
                    }
                }
            }
        }

        return false;
    }


    // True only when the calls API lists no calls at all.
    public boolean canDestroyPresenter() {
        // There are no calls so it's safe to destroy
        return getCallsApi().getCalls().isEmpty();
    }

    // True when no calls remain, or when the active call has left the ACTIVE state.
    public boolean canDismissDialogs() {
        //Call was ended or dialog request has arrived in the period of time between the ending of handled call and
        //creating of new one. In both cases it is safe to dismiss requesting dialog.
        return canDestroyPresenter() || getActiveCall().getState() != CallInfo.ECallState.ACTIVE;
    }
    public boolean getScreenshareZoomActive() {
        return mScreenShareZoomActive;
    }

    public void setScreenshareZoomActive(boolean active) {
        mScreenShareZoomActive = active;
    }

    // Returns the registered record for the id, or a new artificial one that is not stored.
    // Changes made to an artificial record are lost, updateViewProperties returns early for it,
    // and the fire methods filter it out.
    @NonNull
    public ViewProperties getViewProperties(int viewId) {
        ViewProperties viewProperties = mViewPropertiesMap.get(viewId);
        if (viewProperties == null) {
            viewProperties = new ViewProperties(viewId);
            viewProperties.setArtificial(true);
        }
        return viewProperties;
    }



    // Registers records only while the map is empty, so the first list passed wins; when a list
    // holds the same id twice, the first record is kept. Every later call just recomputes all
    // records without firing an event.
    public void initializeViewProperties(List<ViewProperties> viewProperties) {
        if(mViewPropertiesMap.isEmpty()) {
            for(ViewProperties viewProp : viewProperties) {
                if (mViewPropertiesMap.get(viewProp.getViewId()) == null) {
                    mViewPropertiesMap.put(viewProp.getViewId(), viewProp);
                }
            }
        }
        updateAllViewProperties(false);
    }

    // A null array is ignored. Otherwise every id is recomputed and one event is fired, even when
    // no record reports an update, in which case its list is empty.
    public void requestViewPropertiesUpdate(int... viewIds) {
        if (viewIds != null) {
            List<Integer> updatedViewIds = new LinkedList<>();
            for (int viewId : viewIds) {
                updateViewProperties(viewId);
                updatedViewIds.add(viewId);
            }
            fireOnViewPropertiesUpdated(updatedViewIds.toArray(new Integer[viewIds.length]));
        }
    }

    /**
     * Important: Do not add heavy and/or long-running operations in this method!<br>
     * This method is called from the main thread.
     *
     * @param firePresenterEvent Whether to fire presenter event or not. When changes happen in several
     *                           facets, this parameter should be set to false, and the related presenter event fired
     *                           later on.
     */
    protected void updateAllViewProperties(boolean firePresenterEvent) {
        // blockingForEach runs on the caller's thread, so every registered record is recomputed
        // before the optional event fires. The map is a ConcurrentHashMap, so a record registered
        // during the loop does not break the iteration.
        Observable.fromIterable(mViewPropertiesMap.entrySet())
                .map(Map.Entry::getKey)
                .blockingForEach(this::updateViewProperties);

        if (firePresenterEvent) {
            fireAllViewPropertiesUpdated();
        }
    }

    // Recomputes one view and fires an event for it only if its record reports an update and is
    // registered.
    protected final void updateViewPropertiesAndNotify(int viewId) {
        updateViewProperties(viewId);
        fireOnViewPropertiesUpdated(viewId);
    }

    /**
     * Recomputes the properties of the view with the given id from the current call state.
     */
    public void updateViewProperties(int viewId) {
        //NOTE: when modifying view visibility, set both Visibility and Enabled properties accordingly
        //NOTE: For Artificial (not set yet?) Views, no need to set Visibility/Enabled
        final ViewProperties viewProperties = getViewProperties(viewId);
        // The active call is read once for most cases, but a few cases call getActiveCall again,
        // so both reads see the calls API state at that moment.
        final CallInfo activeCall = getActiveCall();

        // An artificial record belongs to no registered view, so nothing is computed for it.
        if (viewProperties.isArtificial()) {
            return;
        }

        switch (viewId) {
            // On tablets the panel hides only while a call is ringing in. On phones, when there is
            // no call or the call is a collab call, the panel hides if a collab connection exists
            // without a call; otherwise it shows only in IN_CALL and not during a zoomed
            // screenshare. For an ordinary call it hides only while the call is INCOMING.
            case R.id.call_control_panel_layout:
                if (AndroidUtils.Screen.isTablet(getContext())) {
                    viewProperties.setVisibility(activeCall != null
                            && (activeCall.getState() == CallInfo.ECallState.INCOMING)
                            ? View.GONE : View.VISIBLE);
                    return;
                }
                if (activeCall == null || activeCall.isVccsCall()) {
                    if (isCollabConnectionAvailable() && activeCall == null) {
                        viewProperties.setVisibility(View.GONE);
                        return;
                    }
                    boolean isScreenShareActive =
                            isCollabCall() &&
                                    getCollaborationController().isScreenshareActive() &&
                                    isMediaPreviewVisible(MediaPreview.SCREENSHARE);

                    viewProperties.setVisibility(mCollabCallStatus == CollabCallStatus.IN_CALL && (!isScreenShareActive || !getScreenshareZoomActive()) ?
                            View.VISIBLE : View.GONE);
                    return;
                }
                viewProperties.setVisibility(activeCall.getState() == CallInfo.ECallState.INCOMING ? View.GONE : View.VISIBLE);
                return;
            // Hidden while the call rings in, or while a visible collab screenshare is zoomed.
            // Enabled only when there is a call that is not ENDED, so an ended call cannot be hung
            // up twice.
            case R.id.video_screen_hangup:
            case R.id.call_screen_hangup:
                boolean isScreenShareActive =
                        isCollabCall() &&
                                getCollaborationController().isScreenshareActive() &&
                                isMediaPreviewVisible(MediaPreview.SCREENSHARE);

                viewProperties.setVisibility((activeCall != null && activeCall.getState() == CallInfo.ECallState.INCOMING) || (isScreenShareActive && getScreenshareZoomActive()) ?
                        View.GONE : View.VISIBLE);

                viewProperties.setEnabled(activeCall != null && activeCall.getState() != CallInfo.ECallState.ENDED);
                return;
            case R.id.call_screen_call_quality_layout:
                viewProperties.setVisibility(shouldShowCallQuality() ? View.VISIBLE : View.GONE);
                return;
            // Shown when video is enabled in settings and no zoomed screenshare is on screen.
            // Enabled only when video options are usable, the call is a video call and the video
            // controller supports swapping capture devices.
            case R.id.call_screen_camera_front_back:
                isScreenShareActive =
                        isCollabCall() &&
                                getCollaborationController().isScreenshareActive() &&
                                isMediaPreviewVisible(MediaPreview.SCREENSHARE);

                viewProperties.setVisibility(isVideoEnabled() && (!isScreenShareActive || !getScreenshareZoomActive()) ? View.VISIBLE : View.GONE);
                viewProperties.setEnabled(canUseVideoOptions() && getActiveCall() != null && getActiveCall().isVideo() &&
                        getVideoController().isSwapCapturingDeviceSupported());
                return;
            // The checked state mirrors the screenshare preview setting. The toggle appears only
            // during a collab call with an active screenshare.
            case R.id.call_screen_screenshare_toggle:
                viewProperties.setChecked(isMediaPreviewVisible(MediaPreview.SCREENSHARE));
                viewProperties.setVisibility((isCollabCall() && getCollaborationController().isScreenshareActive()) ? View.VISIBLE : View.GONE);
                return;
            // Shown only when the local preview setting is on, the active call is a video call and
            // video options are usable.
            case R.id.local_video_surface:
                viewProperties.setVisibility(isMediaPreviewVisible(MediaPreview.VIDEO_LOCAL) && (activeCall != null && activeCall.isVideo()) &&
                        canUseVideoOptions() ? View.VISIBLE : View.GONE);
                return;
            case R.id.remote_video_surface:
                // Remote video counts as not displayed only in a collab call whose remote preview
                // is switched off; an ordinary call always counts it as displayed.
                boolean remoteVideoDisplayed = isCollabCall() && !isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE) ? false : true;

                viewProperties.setVisibility(remoteVideoDisplayed
                        && (activeCall != null && activeCall.isReceivingVideo()) &&
                        canUseVideoOptions() ?
                        View.VISIBLE : View.GONE);
                return;
            // The literal "Anonymous" is replaced by its localized string. The name is trimmed
            // before it is shown, and a blank or null name hides the view and clears its text.
            case R.id.call_screen_display_name:
                String callName = getCallDisplayName(activeCall);
                if (callName != null && callName.equals("Anonymous")) {
                    callName = getString(R.string.tAnonymous);
                }
                if (callName != null && !callName.trim().isEmpty()) {
                    viewProperties.setText(callName.trim());
                    viewProperties.setVisibility(View.VISIBLE);
                } else {
                    viewProperties.setText("");
                    viewProperties.setVisibility(View.GONE);
                }
                return;
            // Needs an active call and a matched contact that is not voicemail, and is hidden in a
            // local conference.
            case R.id.call_screen_contact_button:
                boolean isConference = getCallsApi().isConference();
                Contact contact = getCallContact(activeCall);
                viewProperties.setVisibility((activeCall != null) &&
                        (contact != null) && (contact.getType() != Contact.Type.VOICE_MAIL) && !isConference ?
                        View.VISIBLE : View.GONE);
                return;
            // Visible only in a conference. A server conference shows a generic label; a local
            // conference joins the first two calls' remote names. Because the code reads indices 0
            // and 1, a local conference must have at least two calls.
            case R.id.call_screen_conf_participants:
                viewProperties.setVisibility(activeCall != null && getCallsApi().isConference() ? View.VISIBLE : View.GONE);
                if (activeCall != null && activeCall.isServerConference()) {
                    viewProperties.setText(getString(R.string.tConference));
                } else if (activeCall != null && getCallsApi().isConference()) {
                    List<CallInfo> conferenceCalls = getCallsApi().getCalls();
                    viewProperties.setText(getString(R.string.tOneAndTwo,
                            conferenceCalls.get(0).getRemoteDisplayName(),
                            conferenceCalls.get(1).getRemoteDisplayName()));
                }
                return;
            case R.id.call_screen_send_video_toggle:
                viewProperties.setEnabled(canUseVideoOptions() && shouldEnableVideoToggle(viewProperties.isEnabled()));
                isScreenShareActive =
                        isCollabCall() &&
                                getCollaborationController().isScreenshareActive() &&
                                isMediaPreviewVisible(MediaPreview.SCREENSHARE);
                viewProperties.setVisibility(isVideoEnabled() && (!isScreenShareActive || !getScreenshareZoomActive()) ? View.VISIBLE : View.GONE);
                viewProperties.setChecked(activeCall != null && activeCall.isVideo() && activeCall.isSendingVideo());
                return;
            case R.id.video_screen_local_container:
                boolean toggleVisible = isMediaPreviewVisible(MediaPreview.VIDEO_LOCAL);
                if (activeCall != null && activeCall.isVideo()) {
                    viewProperties.setVisibility(canUseVideoOptions() && toggleVisible ? View.VISIBLE : View.GONE);
                } else {
                    viewProperties.setVisibility(View.GONE);
                }
                return;
            case R.id.call_screen_call_state:
                viewProperties.setText(getCallStateDisplay());
                viewProperties.setVisibility((activeCall != null) ? View.VISIBLE : View.GONE);
                return;
            case R.id.call_screen_timer:
                viewProperties.setText(getCallTime());
                return;
            // In a local conference the button counts as held only when both legs are locally
            // held. Enabled only for an ACTIVE call while no native phone call is in progress.
            case R.id.button_hold:
                //if local hold is active on both active audio and video call for conference call - then to resume conference
                // we must unhold both calls
                boolean callOnHold = activeCall != null &&
                        (!getCallsApi().isConference() ? activeCall.isLocalHold() :
                                (getCallsApi().getCalls().get(0).isLocalHold() &&
                                        getCallsApi().getCalls().get(1).isLocalHold()));
                viewProperties.setChecked(callOnHold);


                viewProperties.setEnabled(activeCall != null && activeCall.getState() == CallInfo.ECallState.ACTIVE &&
                        !getPhoneCtrl().isNativeCallInProgress());
                return;
            // Enabled and checked only for a video call; checked also requires the local preview
            // setting. Hidden when video is disabled, video options are unusable, or a zoomed
            // screenshare is on screen.
            case R.id.call_screen_local_video_toggle:
                viewProperties.setEnabled(activeCall != null && activeCall.isVideo());
                viewProperties.setChecked(activeCall != null && activeCall.isVideo() &&
                        isMediaPreviewVisible(MediaPreview.VIDEO_LOCAL));
                isScreenShareActive =
                        (isCollabCall() &&
                                getCollaborationController().isScreenshareActive() &&
                                isMediaPreviewVisible(MediaPreview.SCREENSHARE));

                viewProperties.setVisibility(isVideoEnabled() && canUseVideoOptions() && (!isScreenShareActive || !getScreenshareZoomActive()) ? View.VISIBLE : View.GONE);
                return;
            // Needs usable video options and an ACTIVE video call that is receiving video.
            case R.id.call_screen_remote_video_container:
                viewProperties.setVisibility(canUseVideoOptions() && activeCall != null &&
                        activeCall.getState() == CallInfo.ECallState.ACTIVE &&
                        activeCall.isVideo() && activeCall.isReceivingVideo() ?
                        View.VISIBLE : View.GONE);
                return;
            // The checked state mirrors the remote preview setting. The toggle appears only in a
            // collab video call with usable video options.
            case R.id.call_screen_remote_video_toggle:
                viewProperties.setChecked(isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE));
                viewProperties.setVisibility(isCollabCall() && canUseVideoOptions() &&
                        isVideoActive() ? View.VISIBLE : View.GONE);
                return;
            // Shown when the audio is encrypted and the call is not ringing in. The icon is
            // reloaded on each update and tinted with encrypted_img when the call's account uses
            // TLS as its SIP transport, and with encrypted_img_no_tls otherwise.
            case R.id.call_screen_encrypted_img:
                boolean isCallEncrypted = activeCall != null &&
                        activeCall.getState() != CallInfo.ECallState.INCOMING &&
                        activeCall.isAudioEncrypted();

                if (isCallEncrypted) {
                    Drawable drawable = getContext().getResources().
                            getDrawable(
                                    R.drawable.ic_security,
                                    null);

                    boolean isTls = getAccounts().getAccount(activeCall.getAccountId()) != null
                            && getAccounts().getAccount(activeCall.getAccountId())
                            .getEnum(EAccountSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS;

                    int color = getContext().getResources().
                            getColor(isTls ? R.color.encrypted_img : R.color.encrypted_img_no_tls,
                                    null);

                    if (drawable != null) {
                        DrawableCompat.setTint(drawable, color);
                        viewProperties.setImageInstance(drawable);
                    }
                }

                viewProperties.setVisibility(isCallEncrypted ? View.VISIBLE : View.GONE);
                return;
            // The icon and the text are refreshed only while quality is shown; otherwise they keep
            // their last values and the call_screen_call_quality_layout case hides them.
            case R.id.call_screen_call_quality_icon:
                if (shouldShowCallQuality()) {
                    viewProperties.setImageResource(getCallQualityIcon());
                }
                return;
            case R.id.call_screen_call_quality_text:
                if (shouldShowCallQuality()) {
                    viewProperties.setText(getCallQualityText());
                    viewProperties.setTextColor(getCallQualityTextColor());
                }
                return;
            // Shown only when more than one account exists, the call's account has a non-empty
            // name, and the call is ringing in or dialing out. For example, with two accounts and
            // an outgoing call on an account named Work, the bar shows "Work".
            case R.id.call_screen_account_bar:
                Account account = null;
                if (activeCall != null) {
                    account = getAccounts().getAccount(activeCall.getAccountId());
                }

                String title = "";
                if (account != null) {
                    title = account.getStr(EAccountSetting.AccountName);
                }
                boolean isIncomingOutgoingCall = activeCall != null &&
                        (activeCall.getState() == CallInfo.ECallState.INCOMING
                                || activeCall.getState() == CallInfo.ECallState.OUTGOING);

                boolean hasMultipleAccounts = getAccounts().getAccounts().size() > 1;

                boolean hasAccountTitle = !TextUtils.isEmpty(title);

                if (hasMultipleAccounts && hasAccountTitle && isIncomingOutgoingCall) {
                    viewProperties.setVisibility(View.VISIBLE);
                    viewProperties.setText(title);
                } else {
                    viewProperties.setVisibility(View.GONE);
                }
                return;
            // On tablets the record is left untouched. On phones, while a collab connection exists
            // or the overlay must stay, the bar hides when no call exists; in every other case it
            // shows.
            case R.id.call_screen_top_bar_layout:
                if (AndroidUtils.Screen.isTablet(getContext())) {
                    return;
                }
                if (isCollabConnectionAvailable() || getCollaborationController().shouldKeepCollabOverlayScreen()) {
                    if (activeCall == null) {
                        viewProperties.setVisibility(View.GONE);
                        return;
                    }
                }
                viewProperties.setVisibility(View.VISIBLE);
                return;
            // Enabled while dialing or in an ACTIVE call. The icon comes from getAudioOutputIcon
            // and may be null when no output device is reported.
            case R.id.output_button:
                viewProperties.setEnabled(activeCall != null &&
                        (activeCall.getState() == CallInfo.ECallState.OUTGOING || activeCall.getState() == CallInfo.ECallState.ACTIVE));
                viewProperties.setImageInstance(getAudioOutputIcon());
                return;
            case R.id.menu_button:
                viewProperties.setEnabled(activeCall != null && activeCall.getState() == CallInfo.ECallState.ACTIVE);
                return;
            // Shows the join or leave count with its sign, and hides when the count is zero or
            // less. For example, 3 joined gives "+3", 2 left gives "-2", and any count of 10 or
            // more gives "9+" or "9-".
            case R.id.activity_vccs_minibar_part_added:
            case R.id.activity_vccs_minibar_part_removed:
                final boolean showAdded = (viewId == R.id.activity_vccs_minibar_part_added);
                final int viewCount = (showAdded ? mVccsParticipantsCountDelta.first : mVccsParticipantsCountDelta.second);
                if (viewCount <= 0) {
                    viewProperties.setText("");
                    viewProperties.setVisibility(View.GONE);
                } else {
                    final String signSymbol = showAdded ? "+" : "-";
                    final String sign = (viewCount >= 10 ? "9" + signSymbol : signSymbol + viewCount);
                    viewProperties.setText(sign);
                    viewProperties.setVisibility(View.VISIBLE);
                    // Each recompute with a positive count fires this event again.
                    firePresenterEvent(Events.UI_NOTIFICATION_REQUIRED);
                }
                return;
            // The plain mute buttons are hidden in collab calls, where the collab containers
            // replace them. Checked follows isMicMuted, so a missing microphone permission also
            // shows as muted.
            case R.id.button_mute:
            case R.id.button_video_mute:
                viewProperties.setEnabled(activeCall != null
                        && (activeCall.getState() == CallInfo.ECallState.OUTGOING
                        || activeCall.getState() == CallInfo.ECallState.ACTIVE)
                        && isMicChangeAllowed());
                viewProperties.setChecked(isMicMuted());
                viewProperties.setVisibility(isCollabCall() ? View.GONE : View.VISIBLE);
                return;
            // Same enabled rule as the plain mute buttons, but visible only in a collab call with
            // no zoomed screenshare.
            case R.id.button_mute_vccs_container:
            case R.id.button_video_mute_vccs_container: {
                viewProperties.setEnabled(activeCall != null
                        && (activeCall.getState() == CallInfo.ECallState.OUTGOING
                        || activeCall.getState() == CallInfo.ECallState.ACTIVE)
                        && isMicChangeAllowed());
                final boolean isScreenShareZoomActive =
                        isCollabCall()
                                && getCollaborationController().isScreenshareActive()
                                && isMediaPreviewVisible(MediaPreview.SCREENSHARE);
                viewProperties.setVisibility(
                        isCollabCall() && (!isScreenShareZoomActive || !getScreenshareZoomActive()) ?
                                View.VISIBLE : View.GONE);
                break;
            }
            // The icon and overlay cases keep their previous images until the mute info is first
            // computed.
            case R.id.button_mute_vccs_icon:
            case R.id.button_video_mute_vccs_icon:
                if (mVccsMuteInfo != null) {
                    viewProperties.setImageInstance(mVccsMuteInfo.muteIcon);
                }
                break;
            case R.id.button_mute_vccs_overlay:
            case R.id.button_video_mute_vccs_overlay:
                if (mVccsMuteInfo != null) {
                    viewProperties.setImageInstance(mVccsMuteInfo.overlayIcon);
                }
                break;
            // Checked and shown in a collab call when any participant is recording, or when
            // network recording runs and the current user is not a moderator.
            case R.id.activity_vccs_minibar_part_recording:
                viewProperties.setChecked((isCollabCall() && (ParticipantManager.isAnyRecording()
                        || (isNetworkRecording() && !isCurrentUserModerator()))));
                viewProperties.setVisibility((viewProperties.isChecked() ? View.VISIBLE : View.GONE));
                return;
            // The outer ring shows only for network recording seen by a participant who is not a
            // moderator.
            case R.id.activity_vccs_minibar_part_recording_icon_outer:
                viewProperties.setChecked(isCollabCall() && isNetworkRecording() && !isCurrentUserModerator());
                viewProperties.setVisibility((viewProperties.isChecked() ? View.VISIBLE : View.GONE));

                return;
            // The surface needs the preview setting on, an active screenshare and a collab call.
            // The share URL is copied on every update, whatever the visibility.
            case R.id.video_screen_screenshare:
                boolean isVisibleToggle = isMediaPreviewVisible(MediaPreview.SCREENSHARE);

                boolean screenShareStartStatus = getCollaborationController().isScreenshareActive();

                viewProperties.setVisibility(
                        isVisibleToggle && screenShareStartStatus && isCollabCall() ?
                                View.VISIBLE : View.GONE);

                viewProperties.setURL(getCollaborationController().getScreenshareUrl());
                return;
            case R.id.video_screen_screenshare_container:
                isVisibleToggle = isMediaPreviewVisible(MediaPreview.SCREENSHARE);

                screenShareStartStatus = getCollaborationController().isScreenshareActive();

                viewProperties.setVisibility(
                        isVisibleToggle && screenShareStartStatus && isCollabCall() ?
                                View.VISIBLE : View.GONE);
                return;
            // Always hidden.
            case R.id.video_screen_tap_to_send_video:
                viewProperties.setVisibility(View.GONE);
                return;
            // Shown while a video call is not sending video.
            case R.id.call_screen_not_sending_video_bar:
                viewProperties.setVisibility((activeCall != null) && activeCall.isVideo() &&
                        !activeCall.isSendingVideo() ? View.VISIBLE : View.GONE);
                return;
            // Shown only while an ACTIVE video call is not yet receiving video.
            case R.id.call_screen_waiting_video_bar:
                boolean hide = (activeCall == null) || activeCall.getState() != CallInfo.ECallState.ACTIVE || !activeCall.isVideo() || activeCall.isReceivingVideo();
                viewProperties.setVisibility(hide ? View.GONE : View.VISIBLE);
                return;
            // Counts ACTIVE calls synchronously. Swap appears when more than one is ACTIVE and
            // they are not merged into a conference.
            case R.id.call_screen_swap:
                viewProperties.setVisibility(Observable.fromIterable(getCallsApi().getCalls())
                        .filter(call -> call.getState() == CallInfo.ECallState.ACTIVE)
                        .count().blockingGet() > 1 && !getCallsApi().isConference() ? View.VISIBLE : View.GONE);
                return;
            // Needs the feature setting, push-to-cell and message-waiting subscription on the
            // first account, and a call that is ringing in. With no accounts, both account flags
            // are false and the view hides.
            case R.id.call_screen_voice_push_container:
                final boolean isGenbandEnabled = getSettings().getBool(ESetting.FeatureGenband);
                final boolean hasAccounts = !getAccounts().getAccounts().isEmpty();
                final boolean isPushToCellEnabled = hasAccounts ? getAccounts().getAccounts().get(0).getBool(EAccountSetting.GenbandAccEnablePushToCell) : false;
                final boolean isVmSubscriptionEnabled = hasAccounts ? getAccounts().getAccounts().get(0).getBool(EAccountSetting.MwiSubscription) : false;
                final boolean isIncomingCall = activeCall != null && activeCall.getState() == CallInfo.ECallState.INCOMING;
                viewProperties.setVisibility(isGenbandEnabled && isPushToCellEnabled && isVmSubscriptionEnabled && isIncomingCall ? View.VISIBLE : View.GONE);
                break;
            case R.id.call_screen_recording_icon:
            case R.id.call_screen_recording_icon_layout:
                viewProperties.setVisibility(canStopRecording() ? View.VISIBLE : View.GONE);
                return;
            case R.id.call_screen_answer_view:
                // The answer panel takes over from the call controls while the call rings in.
                viewProperties.setVisibility(activeCall != null && activeCall.getState() == CallInfo.ECallState.INCOMING ? View.VISIBLE : View.GONE);
                return;
            // The feature setting checked first hides merge outright. Otherwise merge needs two or
            // more ACTIVE calls that are not yet a conference.
            case R.id.merge_call_button:
                if (getSettings().getBool(ESetting.FeatureEnableFermax)) {
                    viewProperties.setVisibility(View.GONE);
                    return;
                }
                int calls = 0;
                for (CallInfo callInfo : getCallsApi().getCalls()) {
                    if (callInfo.getState() == CallInfo.ECallState.ACTIVE)
                        calls++;
                }
                viewProperties.setVisibility(calls > 1 && !getCallsApi().isConference() ? View.VISIBLE : View.GONE);
                return;
            // The same feature setting hides split; otherwise split appears only for a conference.
            case R.id.split_call_button:
                if (getSettings().getBool(ESetting.FeatureEnableFermax)) {
                    viewProperties.setVisibility(View.GONE);
                    return;
                }
                viewProperties.setVisibility(activeCall != null && getCallsApi().isConference() ? View.VISIBLE : View.GONE);
                return;
            // Visible when at most one call is ACTIVE and adding is allowed: not hidden by
            // setting, not in a conference, and not a guest in a monitored collab conference.
            // Enabled only when exactly one call is ACTIVE and the active call is ACTIVE. For
            // example, one active call gives visible and enabled; two active calls give hidden and
            // disabled.
            case R.id.add_call_button:
                int liveCalls = 0;
                for (CallInfo callInfo : getCallsApi().getCalls()) {
                    if (callInfo.getState() == CallInfo.ECallState.ACTIVE)
                        liveCalls++;
                }
                boolean isActive = activeCall != null && activeCall.getState() == CallInfo.ECallState.ACTIVE;

                boolean available = !getSettings().getBool(ESetting.FeatureHideAddCallButton);

                if (!getSettings().getBool(ESetting.FeatureEnableFermax)) {
                    available = available && !getCallsApi().isConference();
                    SimpleVccsConference conference =
                            getCollaborationController().getMonitoredConference();
                    if (conference != null && conference.isGuestAccess()) {
                        available = false;
                    }
                    viewProperties.setVisibility(liveCalls <= 1 && available ? View.VISIBLE : View.GONE);
                } else
                    viewProperties.setVisibility(View.GONE);

                viewProperties.setEnabled(liveCalls == 1 && isActive);
                return;
            // Enabled for an ACTIVE call, or for a call whose audio media is ACTIVE, when it is
            // not remotely held and not a collab call. A collab call uses INVISIBLE rather than
            // GONE, so the button keeps its layout space.
            case R.id.dtmf_button: {
                viewProperties
                        .setEnabled(
                                (activeCall != null && (activeCall.getState() == CallInfo.ECallState.ACTIVE ||
                                        activeCall.getAudioMediaStatus() == EMediaStatus.ACTIVE)) && !activeCall.isRemoteHold()
                                        && !isCollabCall());

                viewProperties.setVisibility(isCollabCall() ? View.INVISIBLE : View.VISIBLE);
                return;
            }
            // Visible only with the feature setting on; enabled whenever the active call is
            // ACTIVE.
            case R.id.padlock_button: {
                final boolean isFermaxMode = getSettings().getBool(ESetting.FeatureEnableFermax);
                final boolean callIsReady = (activeCall != null) && (activeCall.getState() == CallInfo.ECallState.ACTIVE);
                if (isFermaxMode) {
                    viewProperties.setVisibility(View.VISIBLE);
                } else {
                    viewProperties.setVisibility(View.GONE);
                }
                viewProperties.setEnabled(callIsReady);
                return;
            }
            // An ordinary call hides the overlay. With a collab connection or a conference call,
            // it shows whenever the status differs from IN_CALL.
            case R.id.collab_overlay_container:
                if (activeCall != null && !activeCall.isVccsCall()) {
                    viewProperties.setVisibility(View.GONE);
                    return;
                }

                final boolean isVccsCall = isCollabConnectionAvailable() || getCollaborationController().hasConferenceCall();

                if (isVccsCall) {
                    boolean showOverlay = false;
                    if (mCollabCallStatus == CollabCallStatus.CLOSED ||
                            mCollabCallStatus == CollabCallStatus.KICKED ||
                            mCollabCallStatus == CollabCallStatus.LOCKED ||
                            mCollabCallStatus == CollabCallStatus.CONNECTION_FAILED) {
                        showOverlay = true;
                    }

                    viewProperties.setVisibility(
                            (isVccsCall && mCollabCallStatus != CollabCallStatus.IN_CALL) || showOverlay
                                    ? View.VISIBLE
                                    : View.GONE);
                } else {
                    // Without a collab connection or conference, the overlay shows only when the
                    // controller keeps it. This branch also rewrites mCollabCallStatus, so icon,
                    // title and subtitle computed afterwards read KICKED or LOCKED; otherwise
                    // visibility keeps its previous value.
                    if (getCollaborationController().shouldKeepCollabOverlayScreen()) {
                        mCollabCallStatus = getCollaborationController().isParticipantKicked() ?
                                CollabCallStatus.KICKED : CollabCallStatus.LOCKED;
                        viewProperties.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // These three cases read the current status, so they must be recomputed after the
            // container case, which may change it.
            case R.id.collab_overlay_status_icon:
                viewProperties.setImageInstance(mCollabCallStatus.getIcon(getContext()));
                break;
            case R.id.collab_overlay_status_title:
                viewProperties.setText(mCollabCallStatus.getTitle(getContext()));
                break;
            case R.id.collab_overlay_status_subtitle:
                viewProperties.setText(mCollabCallStatus.getSubtitle(getContext()));
                break;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Photo and contact management">
    protected void cancelPhotoUpdates(int callId) {
        // Disposing before removing stops a pending load from writing into the photo cache after
        // this.
        dispose(mPhotoOperations.get(callId));
        mPhotoOperations.remove(callId);
    }

    // Disposes every pending photo load, then empties the table.
    protected void cancelAllPhotoUpdates() {
        for (int i = 0; i < mPhotoOperations.size(); ++i) {
            dispose(mPhotoOperations.valueAt(i));
            mPhotoOperations.put(mPhotoOperations.keyAt(i), null);
        }
        mPhotoOperations.clear();
    }

    // Cancels any earlier load for this call first. With no matched contact, only
    // CONTACT_PHOTO_LOADED fires, so the view falls back to its default avatar. Otherwise the
    // photo loads on the io scheduler and is delivered on the main thread.
    protected void updatePhoto(@NonNull CallInfo callInfo) {
        cancelPhotoUpdates(callInfo.getCallId());
        final Contact contact = getCallContact(callInfo);
        if (contact == null) {
            firePresenterEvent(Events.CONTACT_PHOTO_LOADED);
            return;
        }
        final Disposable operation = contact.getPhotoAsMaybe(getContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        bitmap -> {
                            // Stores the bitmap only while the call has not ended and the contact
                            // image setting is on; otherwise it stores null, so getCallAvatar
                            // shows the default avatar.
                            if (callInfo.getState() != CallInfo.ECallState.ENDED &&
                                    getSettings().getBool(ESetting.ContactImage)) {
                                mPhotos.put(callInfo.getCallId(), bitmap);
                            } else {
                                mPhotos.put(callInfo.getCallId(), null);
                            }
                            firePresenterEvent(Events.CONTACT_PHOTO_LOADED);
                            // A full refresh follows, because the photo can appear in several
                            // views.
                            updateAllViewProperties(true);
                        },
                        e -> CrashInDebug.with(TAG, e)
                );

        // Kept under the call id so that cancelPhotoUpdates or a newer updatePhoto can dispose it.
        mPhotoOperations.put(callInfo.getCallId(), operation);
    }

    protected void cancelContactUpdates(int callId) {
        dispose(mContactOperations.get(callId));
        mContactOperations.remove(callId);
    }

    // Disposes each pending contact lookup and empties the contact operations table.
    protected void cancelAllContactUpdates() {
        for (int i = 0; i < mContactOperations.size(); ++i) {
            dispose(mContactOperations.valueAt(i));
            mPhotoOperations.put(mContactOperations.keyAt(i), null);
        }
        mContactOperations.clear();
    }

    // Drops the cached contact and any pending lookup for this call, then looks the contact up on
    // the io scheduler. When the callable returns null, RxJava's Maybe completes empty, so the
    // success branch is skipped, the cache entry stays absent and no photo load starts.
    protected void updateContact(@NonNull CallInfo callInfo) {
        cancelContactUpdates(callInfo.getCallId());
        mContacts.remove(callInfo.getCallId());
        final Disposable operation = Maybe.fromCallable(() -> {
            String searchData = callInfo.getSearchData();

            // For direction 1 the name is empty, so only the search data is matched. Every other
            // direction also passes the remote display name.
            String name = callInfo.getDirection() == 1 ? ""
                    : callInfo.getRemoteDisplayName();
            return BriaGraph.INSTANCE.findContactByNumberAndName(searchData, name);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        contact -> {
                            // A call that ended during the lookup is stored as null, so the later
                            // views show no contact for it.
                            if (callInfo.getState() == CallInfo.ECallState.ENDED) {
                                mContacts.put(callInfo.getCallId(), null);
                            } else {
                                mContacts.put(callInfo.getCallId(), contact);
                            }
                            // Refreshes the views that depend on the contact and fires one event
                            // for them; the photo load starts last.
                            updateViewProperties(R.id.call_screen_answer_view);
                            updateViewProperties(R.id.call_screen_incoming_display_name);
                            updateViewProperties(R.id.call_screen_incoming_popup_message);
                            updateViewProperties(R.id.call_activity_drawer);
                            updateViewProperties(R.id.call_activity_minibar);
                            updateViewProperties(R.id.call_activity_minibar_im_container);
                            updateViewProperties(R.id.call_screen_display_name);
                            updateViewProperties(R.id.call_screen_contact_button);
                            fireAllViewPropertiesUpdated();
                            // Chaining the photo here means updatePhoto sees the contact just
                            // stored, not the cleared entry.
                            updatePhoto(callInfo);
                        },
                        e -> CrashInDebug.with(TAG, e));
        mContactOperations.put(callInfo.getCallId(), operation);
    }

    // In a conference, or without a cached photo, this returns the default avatar: default_avatar
    // on tablets and company_avatar on phones.
    protected Drawable getCallAvatar(Context context, @Nullable CallInfo callInfo) {
        if (callInfo != null && !getCallsApi().isConference()) {
            Bitmap photo = mPhotos.get(callInfo.getCallId());
            if (photo != null) {
                return new BitmapDrawable(getResources(), photo);
            }
        }
        return AndroidUtils.getDrawable(
                context,
                AndroidUtils.Screen.isTablet(context) ?
                        R.drawable.default_avatar : R.drawable.company_avatar
        );
    }

    // Returns a cached contact only while caller-id contact matching is on. With the setting off
    // it is always null, which hides the contact button and drops contact names and bundles.
    @Nullable
    protected Contact getCallContact(@Nullable CallInfo callInfo) {
        final boolean isCallerIdContactMatchingEnabled =
                BriaGraph.INSTANCE.getSettings().getBool(ESetting.CallerIdContactsMatching);
        if (callInfo != null && isCallerIdContactMatchingEnabled) {
            return mContacts.get(callInfo.getCallId());
        }
        return null;
    }

    // Checks run in order. A collab call uses the conference title, or the remote string when
    // details are missing. A collab connection with no call, or a conference call, gives an empty
    // string. Otherwise a non-conference or ringing call uses the contact name when non-blank,
    // else the remote string. Then comes the server-conference label, then "call ended" for no
    // call or an ENDED call, and an empty string last.
    @NonNull
    protected String getCallDisplayName(@Nullable CallInfo callInfo) {
        final SimpleVccsConference conference = getCollaborationController().getMonitoredConference();
        if (isCollabCall() && conference != null) {
            final VccsConference.ConferenceDetails details = conference.getDetails();
            if (details != null) {
                return details.getTitle();
            } else {
                return callInfo != null ? callInfo.getRemoteDisplayString() : "";
            }
        }

        if (isCollabConnectionAvailable() && (callInfo == null || callInfo.isConference())) {
            return "";
        }

        if (callInfo != null && (
                !getCallsApi().isConference() ||
                        callInfo.getState() == CallInfo.ECallState.INCOMING)) {
            final Contact contact = getCallContact(callInfo);
            String displayName = contact != null ? contact.getDisplayName() : null;

            return displayName != null && !displayName.trim().isEmpty() ?
                    displayName : callInfo.getRemoteDisplayString();

        } else if ((callInfo != null) && callInfo.isServerConference()) {
            return getString(R.string.tConference);
        } else if ((callInfo == null) || callInfo.getState() == CallInfo.ECallState.ENDED) {
            return getString(R.string.tCallEndedH1);
        }
        return "";
    }

    // Null for no call, for a conference, or for no matched contact. Otherwise the bundle carries
    // the contact type and the key for that type: buddy key, contact id plus buddy key, friend
    // key, or contact id for everything else.
    @Nullable
    protected Bundle getCallContactBundle(@Nullable CallInfo callInfo) {
        //TODO: How to handle Conference
        if (callInfo == null || getCallsApi().isConference()) {
            return null;
        }
        final Contact contact = getCallContact(callInfo);
        if (contact == null) {
            return null;
        }
        final Bundle bundle = new Bundle();
        switch (contact.getType()) {
            case BUDDY:
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
                bundle.putString("CONTACT_SUB_TYPE", "XMPP");
                bundle.putString("KEY_BUDDY_ID", contact.getBuddyKey());
                break;
            case LOCAL_AND_BUDDY:
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
                bundle.putString("CONTACT_ID", contact.getId());
                bundle.putString("CONTACT_SUB_TYPE", "SIP");
                bundle.putString("KEY_BUDDY_ID", contact.getBuddyKey());
                break;
            case GENBAND_FRIEND:
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS);
                bundle.putString("FRIEND_KEY", contact.getFriendKey());
                break;
            default:
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS);
                bundle.putString("CONTACT_ID", contact.getId());
        }
        return bundle;
    }

    // Only BUDDY and LOCAL_AND_BUDDY contacts give a chat bundle, typed XMPP and SIP respectively.
    // All other cases, including no call, a conference or no contact, return null.
    @Nullable
    private Bundle getInCallChatBundle(@Nullable CallInfo callInfo) {
        Bundle bundle = new Bundle();

        if (callInfo == null || getCallsApi().isConference()) {
            return null;
        }

        final Contact contact = getCallContact(callInfo);

        if (contact != null) {
            switch (contact.getType()) {
                case BUDDY:
                    bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.getTypeId());
                    break;
                case LOCAL_AND_BUDDY:
                    bundle.putInt("CONVERSATION_TYPE", ChatType.SIP.getTypeId());
                    break;
                default:
                    bundle = null;
                    break;
            }

            if (bundle != null) {
                bundle = setBundle(contact, bundle);
            }
        } else {
            bundle = null;
        }
        return bundle;
    }

    // Re-derives the buddy key from the buddy object and stores it as a one-item BUDDY_IDS list.
    // When no buddy matches the contact's key, the result is null, so no chat bundle is produced.
    private Bundle setBundle(Contact contact, Bundle bundle) {
        final ArrayList<String> buddyKey = new ArrayList<>();

        Buddies buddies = BriaGraph.INSTANCE.getBuddies();
        final Buddy buddy = buddies.getBuddyByNewKey(contact.getBuddyKey());

        if (buddy != null) {
            buddyKey.add(BuddyKeyUtils.getNewBuddyKey(buddy));
            bundle.putStringArrayList("BUDDY_IDS", buddyKey);
        } else {
            bundle = null;
        }
        return bundle;
    }

    // Runs the contact lookup synchronously on the caller's thread and, unlike updateContact,
    // always passes the remote display name.
    protected boolean isCallContactBuddy(@Nullable CallInfo callInfo) {
        boolean isBuddy = false;
        if (callInfo != null) {
            final Contact contact = BriaGraph.INSTANCE.findContactByNumberAndName(callInfo.getSearchData(), callInfo.getRemoteDisplayName());
            if (contact != null && (contact.getType() == Contact.Type.BUDDY || contact.getType() == Contact.Type.LOCAL_AND_BUDDY)) {
                isBuddy = true;
            }
        }
        return isBuddy;
    }

    @Nullable
    public Bundle getCallContactBundle() {
        return getCallContactBundle(getActiveCall());
    }

    // A collab call takes its bundle from the conference chat info, or null when there is none;
    // any other call builds one from its matched contact.
    @Nullable
    public Bundle getInCallChatBundle() {
        if (isCollabCall()) {
            CollabXmppChatInfo collabXmppChatInfo = getCollaborationController().getConferenceChatInfo();
            return collabXmppChatInfo != null ? collabXmppChatInfo.toBundle() : null;
        } else {
            return getInCallChatBundle(getActiveCall());
        }
    }
    //</editor-fold>

    //<editor-fold desc="Callbacks">
    public void onActiveCallChanged(CallInfo callInfo) {
        // Reseeds the last-call fields, recomputes and fires all views, then starts a fresh
        // contact lookup for the new call.
        debug("Active call changed: " + callInfo);
        mLastActiveCallId = callInfo.getCallId();
        mLastIsVideo = callInfo.isVideo();
        mLastWasCollab = getCollaborationController().isConferenceCall(mLastActiveCallId);
        updateAllViewProperties(true);
        updateContact(callInfo);
        // Tears down the previous call's remote surface, then announces remote_video_surface so
        // its view can refresh.
        getVideoController().destroyRemoteVideoSurface();
        fireOnViewPropertiesUpdated(R.id.remote_video_surface);
    }

    public void onCallUpdated(CallInfo callInfo) {
        debug("Call updated: " + callInfo);
        // Counts as video only when the call is ACTIVE, unheld on both sides, not a conference,
        // and video is enabled. For example, an ACTIVE video call put on local hold gives false.
        mLastIsVideo =
                callInfo.getState() == CallInfo.ECallState.ACTIVE &&
                        !callInfo.isLocalHold() &&
                        !callInfo.isRemoteHold() &&
                        !callInfo.isConference() &&
                        getCallsApi().isVideoEnabled() &&
                        callInfo.isVideo();

        // A collab audio call with an active screenshare brings the screenshare forward. On
        // tablets the screenshare container is maximized over remote video and its setting is
        // forced on; on phones the preview is toggled on only if it is hidden.
        if (isCollabCall() && !callInfo.isVideo() &&
                getCollaborationController().isScreenshareActive()) {
            if (AndroidUtils.Screen.isTablet(getContext())) {
                getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId).setMaximized(false);
                getViewProperties(MediaPreview.SCREENSHARE.previewContainerId).setMaximized(true);
                getSettings().set(ESetting.ScreenSharePreviewVisible, true);
            } else if (!isMediaPreviewVisible(MediaPreview.SCREENSHARE)) {
                toggleMediaPreviewVisibility(MediaPreview.SCREENSHARE);
            }
        }

        // Passes false, because the full refresh below already covers the mute views.
        notifyVccsMuteStateChanged(false);

        // A guest in a moderated conference that is not yet live and has no moderators waits for
        // the host.
        if (shouldShowCollabCallStatus()) {
            SimpleVccsConference monitoredConference = getCollaborationController().getMonitoredConference();
            if (monitoredConference != null && monitoredConference.isGuestAccess()) {
                mCollabCallStatus = CollabCallStatus.WAIT_FOR_HOST;
            }
        }

        updateContact(callInfo);
        updateAllViewProperties(true);

        // A DTMF pad is requested for an active voicemail call or a configured quick-start number,
        // but never while the call is locally held.
        if (shouldShowDtmf(callInfo) && !callInfo.isLocalHold())
            firePresenterEvent(Events.REQUEST_DTMF);

        if (isVideoRejected(callInfo)) {
            firePresenterEvent(Events.NOTIFICATION, getString(R.string.tVideoNotAvailable));
        }

        // Fires on every update while the call is ACTIVE, including hold changes, so listeners
        // must tolerate repeats.
        if (callInfo.getState() == CallInfo.ECallState.ACTIVE) {
            firePresenterEvent(Events.CALL_ACCEPTED);
        }

        if (callInfo.isRemoteHold()) {
            firePresenterEvent(Events.REMOTE_HELD);
        }
    }

    // Starts the contact lookup before the refresh, so the refresh still shows the previous
    // contact until the lookup completes.
    public void onNewCall(CallInfo callInfo, boolean isMostImportantCall) {
        updateContact(callInfo);
        if (shouldShowCollabCallStatus()) {
            mCollabCallStatus = CollabCallStatus.WAIT_FOR_HOST;
        }
        updateAllViewProperties(true);
        if (callInfo.getState() == CallInfo.ECallState.INCOMING) {
            debug("Incoming call (" + (!isMostImportantCall ? "not " : "") + "first): " + callInfo);
        } else if (callInfo.getState() == CallInfo.ECallState.OUTGOING) {
            debug("Outgoing call (" + (!isMostImportantCall ? "not " : "") + "first): " + callInfo);
            // An outgoing call that is not the most important call while an incoming call exists
            // means the two overlap.
            if (!isMostImportantCall && getIncomingCall() != null) {
                firePresenterEvent(Events.OVERLAPPING_OUTGOING_CALL);
            }
        }

    }

    // True only when collaboration is available and a monitored conference has a conference call,
    // is not live, is moderated, the user is not its host, and no moderators are present.
    private boolean shouldShowCollabCallStatus() {
        if (!getCollaborationController().isCollabAvailable()) {
            return false;
        }
        SimpleVccsConference monitoredConference = getCollaborationController().getMonitoredConference();

        return monitoredConference != null &&
                (getCollaborationController().hasConferenceCall() &&
                        !getCollaborationController().isConferenceLive() &&
                        monitoredConference.getIsModerated() &&
                        !monitoredConference.isHost())
                && !ParticipantManager.getHasModerators();
    }

    // Cancels both pending lookups for the ended call. A collab call also resets the participant
    // counters to zero.
    public void onCallEnded(CallInfo callInfo, boolean isLastCall) {
        debug("Call ended (" + (isLastCall ? "" : "not ") + "last): " + callInfo);
        cancelContactUpdates(callInfo.getCallId());
        cancelPhotoUpdates(callInfo.getCallId());
        if (getCollaborationController().isConferenceCall(callInfo.getCallId())) {
            markParticipantChangesSeen();
        }

        if (shouldShowCollabCallStatus()) {
            // WAIT_FOR_HOST and KICKED are kept, so the overlay still explains why the user is
            // out; every other status becomes CLOSED.
            if (mCollabCallStatus != CollabCallStatus.WAIT_FOR_HOST && mCollabCallStatus != CollabCallStatus.KICKED)
            mCollabCallStatus = CollabCallStatus.CLOSED;
        }

        // After the full refresh, the last call hands off to finalizeWork; otherwise CALL_ENDED
        // tells the view another call remains.
        updateAllViewProperties(true);

        if (isLastCall) {
            finalizeWork();
        } else {
            firePresenterEvent(Events.CALL_ENDED);
        }
    }

    // Refreshes the plain mute buttons, then recomputes the collab mute info and refreshes its
    // views.
    public void onInputChanged(boolean microphoneIsMuted) {
        //hook method to indicate mute status
        if (ClientConfig.get().isDebugMode()) {
            debug("Media info changed: " + "microphoneIsMuted " + microphoneIsMuted);
        }
        updateMuteViewProperties();
        notifyVccsMuteStateChanged(true);
    }

    // Refreshes the output button icon, then both mute groups, since the collab mute info depends
    // on isMicMuted.
    public void onOutputChanged(EPhoneAudioOutput mediaInfo) {
        if (ClientConfig.get().isDebugMode()) {
            debug("Output is " + mediaInfo);
        }
        updateViewPropertiesAndNotify(R.id.output_button);
        updateMuteViewProperties();
        notifyVccsMuteStateChanged(true);
    }

    @UiThread
    private void onDeviceOrientationChanged(VideoData.EOrientation orientation) {
        debug("Device orientation changed (" + orientation.name() + ")");
        // The event carries the orientation in degrees, as returned by getDegrees(false).
        firePresenterEvent(Events.DEVICE_ORIENTATION_CHANGED, orientation.getDegrees(false));
    }

    @UiThread
    protected void onCaptureDevicesListUpdated() {
        debug("Capture devices list updated");

        // A change in capture devices can change the camera swap button, so every view is
        // recomputed.
        updateAllViewProperties(true);
    }

    // Only the quality icon and text are recomputed; fireAllViewPropertiesUpdated then reports
    // every registered record whose update flag is set.
    private void onCallQualityChanged(CallQuality callQuality) {
        debug("Call quality changed (" + callQuality + ")");
        updateViewProperties(R.id.call_screen_call_quality_icon);
        updateViewProperties(R.id.call_screen_call_quality_text);
        fireAllViewPropertiesUpdated();
    }

    //</editor-fold>

    //<editor-fold desc="Call recording">
    public void onCallRecordingStatusChanged() {
        // Refreshes the local and collab recording indicators.
        updateRecordingViewProperties();
        debug("Call recording status changed!");
    }
    //</editor-fold>

    //<editor-fold desc="Audio output">
    public int countOutputDevices() {
        // Reports how many output devices the phone controller offers, including duplicates.
        return getPhoneCtrl().getAvailableOutputDevices().length;
    }

    @Nullable
    public EAudioOutput getActiveOutputDevice() {
        return EAudioOutput.findByMediaInfo(getPhoneCtrl().getOutputDevice());
    }

    // The EnumSet removes duplicate mappings, so its size can be smaller than countOutputDevices.
    @NonNull
    public EnumSet<EAudioOutput> getSupportedOutputDevices() {
        final EPhoneAudioOutput[] mediaInfos = getPhoneCtrl().getAvailableOutputDevices();
        final EnumSet<EAudioOutput> set = EnumSet.noneOf(EAudioOutput.class);
        for (EPhoneAudioOutput mediaInfo : mediaInfos) {
            set.add(EAudioOutput.findByMediaInfo(mediaInfo));
        }
        return set;
    }

    /**
     * Derived requirements:
     * <ul>
     *     <li>if there's only one audio output device, then the plain icon must be displayed</li>
     *     <li>if there's two audio output devices and one of them is the speaker, then a plain icon
     *     must be displayed (the speaker icon when the other device is the earpiece)</li>
     *     <li>otherwise the spinner icon of the active device must be displayed</li>
     * </ul>
     */
    private Drawable getAudioOutputIcon() {
        // Worked cases: earpiece plus speaker gives the plain speaker icon; speaker plus one other
        // device gives the plain icon of the active device; three or more devices give the active
        // device's spinner icon.
        final Set<EAudioOutput> supportedOutputDevices = getSupportedOutputDevices();
        final EAudioOutput activeOutputDevice = getActiveOutputDevice();
        final boolean hasSpeaker = supportedOutputDevices.contains(EAudioOutput.SPEAKER);
        // No supported devices yields a null icon.
        if (supportedOutputDevices.size() == 0) {
            return null;
        }
        if (supportedOutputDevices.size() == 1) {
            // With one device, the icon uses the selection color while the speaker is unmuted and
            // the text color while it is muted. It is gray when the call is neither dialing nor
            // ACTIVE.
            final ESetting activeColor = getPhoneCtrl().isSpeakerMuted() ?
                    ESetting.ColorCallText : ESetting.ColorSelection;
            final CallInfo activeCall = getActiveCall();
            boolean isInCall = false;
            if (activeCall != null && (activeCall.getState() == CallInfo.ECallState.OUTGOING ||
                    activeCall.getState() == CallInfo.ECallState.ACTIVE)) {
                isInCall = true;
            }
            final ESetting enabledColor = isInCall ? activeColor : ESetting.ColorDkGary;

            final EAudioOutput device = supportedOutputDevices.iterator().next();
            return device.loadPlainIcon(
                    getContext(),
                    enabledColor,
                    BriaGraph.INSTANCE.getColoring(),
                    getSettings()
            );
        }
        // With two devices one of which is the speaker, the selection color is used only when the
        // speaker is the active, unmuted output.
        if (supportedOutputDevices.size() == 2 && hasSpeaker) {
            final ESetting selectedColor = (activeOutputDevice == EAudioOutput.SPEAKER &&
                    !getPhoneCtrl().isSpeakerMuted()) ?
                    ESetting.ColorSelection :
                    ESetting.ColorCallText;
            final boolean isPlain = supportedOutputDevices.contains(EAudioOutput.EARPIECE);
            final EAudioOutput outputDevice = isPlain ?
                    EAudioOutput.SPEAKER :
                    activeOutputDevice;
            return outputDevice.loadPlainIcon(
                    getContext(),
                    selectedColor,
                    BriaGraph.INSTANCE.getColoring(),
                    getSettings()
            );
        }
        // Any other combination shows the spinner icon of the active device.
        return activeOutputDevice.loadSpinnerIcon(
                getContext(),
                ESetting.ColorCallText,
                BriaGraph.INSTANCE.getColoring(),
                getSettings()
        );
    }
    //</editor-fold>

    @UiThread
    protected void finalizeWork() {
        // Returns early while a collab connection exists without a conference call, or while the
        // overlay must stay; in that case it only refreshes the overlay status. Otherwise it stops
        // the clock, fires NO_CALLS and removes the in-call notifications.
        if ((isCollabConnectionAvailable() && !getCollaborationController().hasConferenceCall()) || getCollaborationController().shouldKeepCollabOverlayScreen()) {
            if (getCollaborationController().shouldKeepCollabOverlayScreen()) {
                mCollabCallStatus = getCollaborationController().isParticipantKicked() ?
                        CollabCallStatus.KICKED : CollabCallStatus.LOCKED;
            }
            com.lanvino.common.util.Log.i(TAG, "finalizeWork: Collab initializing... skipping. collab status: " + mCollabCallStatus);
            return;
        }
        stopIntervalTimer();
        firePresenterEvent(Events.NO_CALLS);
        getNotificationInCall().removeNotifications();
    }

    // In a conference, both legs locally held give "on hold", both remotely held give "held by
    // other party", and otherwise the label is the generic conference text. A video call always
    // shows the video label, whatever its state.
    private String getCallStateDisplay() {
        if (getActiveCall() == null) {
            return getString(R.string.tEmptyString);
        }
        if (getCallsApi().isConference()) {
            List<CallInfo> calls = getCallsApi().getCalls();
            if (calls.get(0).isLocalHold() && calls.get(1).isLocalHold()) {
                return getString(R.string.tOnHold);
            } else if (calls.get(0).isRemoteHold() && calls.get(1).isRemoteHold()) {
                return getString(R.string.tOnHoldbyOtherParty);
            }
            return getString(R.string.tConference);
        }
        if (getActiveCall().isVideo()) {
            return getString(R.string.tVideoNumber);
        }
        // A missing state throws in debug builds and shows "call ended" in release builds.
        if (getActiveCall().getState() == null) {
            if (ClientConfig.get().isDebugMode()) {
                throw new RuntimeException("No call state for call " + getActiveCall().getRemoteDisplayName());
            } else {
                return getString(R.string.tPhoneTabCallEnded);
            }
        }
        switch (getActiveCall().getState()) {
            case ENDED:
                return getString(R.string.tPhoneTabCallEnded);
            case INCOMING:
                if (getActiveCall().isIncomingVideoCall()) {
                    return getString(R.string.tIncomingVideoCall);
                } else {
                    return getString(R.string.tIncomingAudioCall);
                }
            case OUTGOING:
                return getString(R.string.tOutgoingCallGenband);
            case ACTIVE:
                // Local hold takes precedence over remote hold; with neither, the state reads as
                // in-call.
                int id = (getActiveCall().isLocalHold()) ? R.string.tOnHold :
                        ((getActiveCall().isRemoteHold()) ? R.string.tOnHoldbyOtherParty : R.string.tInCall);
                return getString(id);
            default:
                return getString(R.string.tEmptyString);
        }
    }

    // A conference shows the timer of the call with the larger start value; for example, starts of
    // 100 and 250 show the second call's timer. A single call shows its timer only while ACTIVE,
    // and no call gives an empty string.
    private String getCallTime() {
        final CallInfo activeCall = getActiveCall();
        if (activeCall == null) {
            return "";
        }
        String timerStr = "";
        if (getCallsApi().isConference()) {
            List<CallInfo> calls = getCallsApi().getCalls();
            CallInfo chosenCall =
                    calls.get(0).getCallTimeStart() > calls.get(1).getCallTimeStart() ?
                            calls.get(0) : calls.get(1);
            timerStr = chosenCall.getCallTimeStr();
        } else {
            if (getActiveCall().getState() == CallInfo.ECallState.ACTIVE) {
                timerStr = getActiveCall().getCallTimeStr();
            }
        }
        return timerStr;
    }

    // True for an active voicemail call or a call to a configured quick-start item that uses DTMF.
    private boolean shouldShowDtmf(CallInfo callInfo) {
        return isActiveVoicemailCall(callInfo) ||
                AbstractCallPresenterHelper.INSTANCE.isActiveCallToOneOfCustomQuickStartItemsWithDtmf(callInfo);
    }

    // Matches when the primary account's voicemail number equals the remote user and the call is
    // ACTIVE.
    protected boolean isActiveVoicemailCall(CallInfo callInfo) {
        return getAccounts().getPrimaryAccount() != null
                && String.valueOf(getAccounts().getPrimaryAccount().getStr(EAccountSetting.VMNumber))
                        .equals(callInfo.getRemoteUser())
                && callInfo.getState() == CallInfo.ECallState.ACTIVE;
    }

    // Chat needs both the SIP chat feature and the IM presence setting.
    protected boolean isChatEnabled() {
        boolean isSipChatFeatureEnabled = getSettings().getBool(ESetting.FeatureImps);
        boolean isImPresenceSettingEnabled = getSettings().getBool(ESetting.ImPresence);
        return isSipChatFeatureEnabled && isImPresenceSettingEnabled;
    }

    protected boolean hasActiveChatAccounts() {
        return !getAccounts().getAccounts(AccountsFilter.ACTIVE_IM).isEmpty();
    }

    protected boolean hasChatAccounts() {
        return !getImAccounts().isEmpty();
    }

    // Counts an account for IM when it has IM presence on or is an XMPP account.
    @NonNull
    public List<Account> getImAccounts() {
        return getAccounts().getAccounts(account ->
                account.getBool(EAccountSetting.IsIMPresence)
                        || account.getType() == EAccountType.Xmpp);
    }

    protected boolean canUseVideoOptions() {
        CallInfo activeCall = getActiveCall();
        // We can't use of Video options if:
        return (activeCall != null
                // - The call is not active
                && activeCall.getState() == CallInfo.ECallState.ACTIVE
                // - The call is put on hold
                && !activeCall.isLocalHold()
                && !activeCall.isRemoteHold()
                // - The call is a conference call
                && !activeCall.isConference()
                // - The video has been disabled
                && getCallsApi().isVideoEnabled()
                // - The other party has rejected the video
                && !isVideoRejected(activeCall));
    }

    // Video needs both the user setting and the feature flag.
    protected boolean isVideoEnabled() {
        return getSettings().getBool(ESetting.VideoEnabled) && getSettings().getBool(ESetting.FeatureVideo);
    }

    // False whenever collaboration is unavailable; otherwise the active call must be the
    // controller's conference call.
    public boolean isCollabCall() {
        if (!getCollaborationController().isCollabAvailable()) {
            return false;
        }
        CallInfo activeCall = getActiveCall();

        return (activeCall != null) &&
                getCollaborationController().isConferenceCall(activeCall.getCallId());
    }

    public boolean isCollabChatAvailable() {
        return isCollabCall() && getCollaborationController().getConferenceChatInfo() != null;
    }

    public boolean isSelfInConference() {
        VccsConference.ParticipantStatus self = ParticipantManager.getSelf();
        return isCollabCall() && self != null && self.getCallStatus() == 0;
    }

    public boolean isPinRequired() {
        return getCollaborationController().getMonitoredConference() != null &&
                getCollaborationController().getMonitoredConference().getPinRequired();
    }

    public boolean isActiveCall() {
        return getActiveCall() != null;
    }

    // Also reports muted when the record-audio permission is missing, so the UI never shows a live
    // microphone it cannot use.
    protected boolean isMicMuted() {
        return getPhoneCtrl().isMicrophoneMuted() || !PermissionHandler.checkPermission(getContext(),
                Manifest.permission.RECORD_AUDIO);
    }

    // Reads the setting that belongs to each preview kind; a constant not listed throws
    // IllegalArgumentException.
    public boolean isMediaPreviewVisible(MediaPreview mediaPreview) {
        boolean isVisible = false;
        switch (mediaPreview) {
            case VIDEO_LOCAL:
                isVisible = getSettings().getBool(ESetting.VideoLocalPreviewVisible);
                break;
            case VIDEO_REMOTE:
                isVisible = getSettings().getBool(ESetting.VideoRemotePreviewVisible);
                break;
            case SCREENSHARE:
                isVisible = getSettings().getBool(ESetting.ScreenSharePreviewVisible);
                break;
            default:
                throw new IllegalArgumentException("Unknown media type: " + mediaPreview.name());
        }

        return isVisible;
    }

    // Flips the stored setting, recomputes the preview's three ids along with the media switch and
    // zoom switch ids, then fires one event for all seven.
    public void toggleMediaPreviewVisibility(MediaPreview mediaPreview) {
        boolean isVisible = getSettings().getBool(mediaPreview.setting);
        getSettings().set(mediaPreview.setting, !isVisible);

        updateViewProperties(mediaPreview.toggleButtonId);
        updateViewProperties(mediaPreview.mediaPreviewId);
        updateViewProperties(mediaPreview.previewContainerId);
        updateViewProperties(R.id.video_screen_vccs_media_switch);
        updateViewProperties(R.id.video_screen_vccs_media_switch_image);
        updateViewProperties(R.id.video_screen_screenshare_zoom_switch);
        updateViewProperties(R.id.video_screen_screenshare_zoom_switch_image);

        fireOnViewPropertiesUpdated(mediaPreview.toggleButtonId, mediaPreview.mediaPreviewId,
                mediaPreview.previewContainerId, R.id.video_screen_vccs_media_switch,
                R.id.video_screen_vccs_media_switch_image, R.id.video_screen_screenshare_zoom_switch,
                R.id.video_screen_screenshare_zoom_switch_image);
    }

    // In a collab call where the user is not host, the conference is hosted and not live, the
    // toggle is enabled only if the no-moderator overrun minutes are positive and it was already
    // enabled. For example, 0 minutes disables it. Other cases, and every non-collab call, return
    // true.
    public boolean shouldEnableVideoToggle(boolean isEnabled) {
        SimpleVccsConference monitoredConference = getCollaborationController().getMonitoredConference();
        final VccsConference.ConferenceDetails details = monitoredConference != null ?
                monitoredConference.getDetails() : null;
        boolean shouldEnable = true;
        if (details != null) {
            shouldEnable = (!monitoredConference
                    .isHost() && details.getHosted() && !getCollaborationController()
                    .isConferenceLive()) ?
                    details.getNoModeratorOverrunMinutes() > 0 && isEnabled : true;
        }
        return isCollabCall() ? shouldEnable : true;
    }

    // Like the helpers below, this recomputes a fixed group of ids and then fires a single event
    // for the group.
    private void updateMuteViewProperties() {
        updateViewProperties(R.id.button_mute);
        updateViewProperties(R.id.button_video_mute);
        fireOnViewPropertiesUpdated(R.id.button_mute, R.id.button_video_mute);
    }

    private void updateVccsMuteViewProperties() {
        updateViewProperties(R.id.button_mute_vccs_container);
        updateViewProperties(R.id.button_mute_vccs_icon);
        updateViewProperties(R.id.button_mute_vccs_overlay);
        updateViewProperties(R.id.button_video_mute_vccs_container);
        updateViewProperties(R.id.button_video_mute_vccs_icon);
        updateViewProperties(R.id.button_video_mute_vccs_overlay);
        fireOnViewPropertiesUpdated(R.id.button_mute_vccs_container, R.id.button_mute_vccs_icon,
                R.id.button_mute_vccs_overlay, R.id.button_video_mute_vccs_container,
                R.id.button_video_mute_vccs_icon, R.id.button_video_mute_vccs_overlay);
    }

    private void updateScreenshareViewProperties() {
        updateViewProperties(R.id.video_screen_screenshare_container);
        updateViewProperties(R.id.video_screen_screenshare);
        updateViewProperties(R.id.pip_call_screen_share_container);
        updateViewProperties(R.id.pip_screen_screenshare);
        updateViewProperties(R.id.call_screen_screenshare_toggle);
        updateViewProperties(R.id.video_screen_vccs_media_switch);
        updateViewProperties(R.id.video_screen_vccs_media_switch_image);

        fireOnViewPropertiesUpdated(R.id.video_screen_screenshare_container,
                R.id.video_screen_screenshare, R.id.call_screen_screenshare_toggle,
                R.id.video_screen_vccs_media_switch, R.id.video_screen_vccs_media_switch_image,
                R.id.pip_call_screen_share_container, R.id.pip_screen_screenshare);
    }

    private void updateVideoViewProperties() {
        updateViewProperties(MediaPreview.VIDEO_LOCAL.toggleButtonId);
        updateViewProperties(MediaPreview.VIDEO_LOCAL.previewContainerId);
        updateViewProperties(MediaPreview.VIDEO_LOCAL.mediaPreviewId);

        updateViewProperties(MediaPreview.VIDEO_REMOTE.toggleButtonId);
        updateViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId);
        updateViewProperties(MediaPreview.VIDEO_REMOTE.mediaPreviewId);

        fireOnViewPropertiesUpdated(MediaPreview.VIDEO_LOCAL.toggleButtonId,
                MediaPreview.VIDEO_LOCAL.previewContainerId, MediaPreview.VIDEO_LOCAL.mediaPreviewId,
                MediaPreview.VIDEO_REMOTE.toggleButtonId, MediaPreview.VIDEO_REMOTE.previewContainerId,
                MediaPreview.VIDEO_REMOTE.mediaPreviewId);
    }

    private void updateVccsVisibilityToggles() {
        updateViewProperties(R.id.call_activity_minibar_toggles_container);
        updateViewProperties(R.id.call_screen_local_video_toggle);
        updateViewProperties(R.id.call_screen_remote_video_toggle);
        updateViewProperties(R.id.call_screen_screenshare_toggle);
        fireOnViewPropertiesUpdated(R.id.call_activity_minibar_toggles_container,
                R.id.call_screen_local_video_toggle, R.id.call_screen_remote_video_toggle,
                R.id.call_screen_screenshare_toggle);
    }

    // Does nothing without collaboration, a monitored conference or its details. Otherwise it
    // feeds local mute, server mute and mute lock to the roulette. Passing false skips the view
    // refresh when the caller refreshes everything afterwards.
    private void notifyVccsMuteStateChanged(boolean runUpdate) {
        final SimpleVccsConference monitoredConference = getCollaborationController().getMonitoredConference();
        if (!getCollaborationController().isCollabAvailable() ||
                monitoredConference == null ||
                monitoredConference.getDetails() == null) {
            return;
        }

        final boolean isLocalMute = isMicMuted();
        final boolean isServerMute = getCollaborationController().isNetworkMuted();
        final boolean isMuteLockEnabled = monitoredConference.getDetails().getMuteLocked();
        mVccsMuteInfo = mMuteRoulette.onMuteStateChanged(isLocalMute, isServerMute, isMuteLockEnabled);
        if (runUpdate) {
            updateVccsMuteViewProperties();
        }
    }

    // Replaces both counters and refreshes their two badges.
    private void setVccsParticipantIndicators(int addedCount, int removedCount) {
        mVccsParticipantsCountDelta = Pair.create(addedCount, removedCount);
        updateViewProperties(R.id.activity_vccs_minibar_part_added);
        updateViewProperties(R.id.activity_vccs_minibar_part_removed);
        fireOnViewPropertiesUpdated(R.id.activity_vccs_minibar_part_added, R.id.activity_vccs_minibar_part_removed);
    }

    private void updateRecordingViewProperties() {
        updateViewProperties(R.id.call_screen_recording_icon);
        updateViewProperties(R.id.call_screen_recording_icon_outer);
        updateViewProperties(R.id.call_screen_recording_icon_layout);
        updateViewProperties(R.id.button_call_record_vccs_container);
        updateViewProperties(R.id.button_call_record_vccs_inner);
        updateViewProperties(R.id.button_call_record_vccs_outer);
        fireOnViewPropertiesUpdated(R.id.call_screen_recording_icon, R.id.call_screen_recording_icon_outer,
                R.id.call_screen_recording_icon_layout, R.id.button_call_record_vccs_container,
                R.id.button_call_record_vccs_inner, R.id.button_call_record_vccs_outer);
    }

    private void updateCollabToolbarProperties() {
        updateViewProperties(R.id.collab_toolbar_chat);
        updateViewProperties(R.id.collab_toolbar_participants);
        updateViewProperties(R.id.collab_toolbar_chime_disable);
        updateViewProperties(R.id.collab_toolbar_chime_enable);
        updateViewProperties(R.id.collab_toolbar_lock_conference);
        updateViewProperties(R.id.collab_toolbar_unlock_conference);
        updateViewProperties(R.id.collab_toolbar_video_settings);
        updateViewProperties(R.id.collab_toolbar_hold);
        updateViewProperties(R.id.collab_toolbar_unhold);
        updateViewProperties(R.id.collab_toolbar_add_video);
        updateViewProperties(R.id.collab_toolbar_remove_video);
        updateViewProperties(R.id.collab_toolbar_recording_on);
        updateViewProperties(R.id.collab_toolbar_recording_off);
        updateViewProperties(R.id.collab_toolbar_network_recording_on);
        updateViewProperties(R.id.collab_toolbar_network_recording_off);
        updateViewProperties(R.id.collab_toolbar_copy_vccs_link);
        updateViewProperties(R.id.collab_toolbar_assign_video_floor_to_me);
        updateViewProperties(R.id.collab_toolbar_remove_video_floor);
        fireOnViewPropertiesUpdated(R.id.collab_toolbar_chat, R.id.collab_toolbar_participants,
                R.id.collab_toolbar_chime_disable,
                R.id.collab_toolbar_chime_enable,
                R.id.collab_toolbar_lock_conference,
                R.id.collab_toolbar_unlock_conference,
                R.id.collab_toolbar_video_settings, R.id.collab_toolbar_hold,
                R.id.collab_toolbar_unhold,
                R.id.collab_toolbar_add_video, R.id.collab_toolbar_remove_video,
                R.id.collab_toolbar_recording_on, R.id.collab_toolbar_recording_off,
                R.id.collab_toolbar_network_recording_on, R.id.collab_toolbar_network_recording_off,
                R.id.collab_toolbar_copy_vccs_link,
                R.id.collab_toolbar_assign_video_floor_to_me,
                R.id.collab_toolbar_remove_video_floor);
    }

    // The container is computed first because it may rewrite the status that the icon, title and
    // subtitle read.
    protected void updateCollabStatusOverlayProperties() {
        updateViewProperties(R.id.collab_overlay_container);
        updateViewProperties(R.id.collab_overlay_status_icon);
        updateViewProperties(R.id.collab_overlay_status_title);
        updateViewProperties(R.id.collab_overlay_status_subtitle);
        fireOnViewPropertiesUpdated(R.id.collab_overlay_container, R.id.collab_overlay_status_icon,
                R.id.collab_overlay_status_title, R.id.collab_overlay_status_subtitle);
    }

    // Recomputes every control that hides during a zoomed screenshare, so call it after changing
    // the zoom flag.
    public void updateCollabScreenShareZoomProperties() {
        updateViewProperties(R.id.call_control_panel_layout);
        updateViewProperties(R.id.video_screen_hangup);
        updateViewProperties(R.id.call_screen_hangup);
        updateViewProperties(R.id.button_mute_vccs_container);
        updateViewProperties(R.id.button_video_mute_vccs_container);
        updateViewProperties(R.id.call_screen_camera_front_back);
        updateViewProperties(R.id.call_screen_send_video_toggle);
        updateViewProperties(R.id.call_screen_local_video_toggle);

        fireOnViewPropertiesUpdated(R.id.call_control_panel_layout, R.id.video_screen_hangup,
                R.id.call_screen_hangup, R.id.button_mute_vccs_container,
                R.id.button_video_mute_vccs_container, R.id.call_screen_camera_front_back,
                R.id.call_screen_send_video_toggle, R.id.call_screen_local_video_toggle);
    }
    //</editor-fold>

    //<editor-fold desc="Events">
    //<editor-fold desc="Event observers">
    private ICollaborationObserver mCollabListener = new CollabObserverAdapter() {
        @Override
        public void onCollabError(@StringRes int errorMessageId) {
            // Shows the controller's error as a NOTIFICATION event carrying the localized message.
            firePresenterEvent(Events.NOTIFICATION, getString(errorMessageId));
        }

        @Override
        public void onVccsConnectionChanged(boolean connected) {
            // A connection change recomputes the overlay from the current status without changing
            // it.
            updateViewProperties(R.id.collab_overlay_container);

            updateViewProperties(R.id.collab_overlay_status_icon);
            updateViewProperties(R.id.collab_overlay_status_title);
            updateViewProperties(R.id.collab_overlay_status_subtitle);

            fireOnViewPropertiesUpdated(R.id.collab_overlay_container,
                    R.id.collab_overlay_status_icon, R.id.collab_overlay_status_title,
                    R.id.collab_overlay_status_subtitle);
        }

        @Override
        public void onConferenceChanged(@NonNull SimpleVccsConference collabConference) {
            // A conference without details is ignored, because the display name and toolbar cases
            // depend on them.
            if (collabConference.getDetails() == null) {
                return;
            }

            updateViewProperties(R.id.call_screen_display_name);
            updateViewProperties(R.id.call_screen_incoming_display_name);
            updateViewProperties(R.id.activity_vccs_minibar_part_recording);
            updateViewProperties(R.id.activity_vccs_minibar_part_recording_icon_outer);
            updateViewProperties(R.id.video_screen_toolbar);
            updateViewProperties(R.id.video_screen_vccs_toolbar_container);
            updateViewProperties(R.id.collab_toolbar_chat);
            updateViewProperties(R.id.collab_toolbar_participants);
            updateViewProperties(R.id.collab_toolbar_unlock_conference);
            updateViewProperties(R.id.collab_toolbar_lock_conference);
            fireOnViewPropertiesUpdated(R.id.call_screen_display_name,
                    R.id.call_screen_incoming_display_name,
                    R.id.activity_vccs_minibar_part_recording,
                    R.id.activity_vccs_minibar_part_recording_icon_outer,
                    R.id.video_screen_toolbar, R.id.video_screen_vccs_toolbar_container,
                    R.id.collab_toolbar_chat, R.id.collab_toolbar_participants,
                    R.id.collab_toolbar_lock_conference,
                    R.id.collab_toolbar_unlock_conference);

            // Conference changes can toggle mute lock, so the collab mute info is recomputed.
            notifyVccsMuteStateChanged(true);

            // Make sure the mini toolbar shows the correct toggles
            updateVccsVisibilityToggles();
        }

        @Override
        public void onParticipantListChanged(
                List<VccsConference.ParticipantStatus> joined,
                List<VccsConference.ParticipantStatus> left,
                List<VccsConference.ParticipantStatus> updated
        ) {
            notifyVccsMuteStateChanged(true);
            updateViewProperties(R.id.activity_vccs_minibar_part_recording);
            updateViewProperties(R.id.activity_vccs_minibar_part_recording_icon_outer);
            updateViewProperties(R.id.call_screen_send_video_toggle);
            updateViewProperties(R.id.video_screen_toolbar);
            updateViewProperties(R.id.video_screen_vccs_toolbar_container);
            updateViewProperties(R.id.collab_toolbar_participants);

            fireOnViewPropertiesUpdated(R.id.activity_vccs_minibar_part_recording,
                    R.id.activity_vccs_minibar_part_recording_icon_outer,
                    R.id.call_screen_send_video_toggle,
                    R.id.video_screen_toolbar, R.id.video_screen_vccs_toolbar_container,
                    R.id.collab_toolbar_participants);

            // Self is removed from all three lists, so the user's own join or leave never counts.
            // updatedRoles holds the value returned when self is removed from updated; when it is
            // true and any list had entries, recording and toolbar views refresh.
            VccsConference.ParticipantStatus self = ParticipantManager.getSelf();
            boolean hasChanges = !(joined.isEmpty() && left.isEmpty() && updated.isEmpty());
            boolean updatedRoles = false;
            if (self != null) {
                ParticipantManager.removeParticipant(self, joined);
                ParticipantManager.removeParticipant(self, left);
                updatedRoles = ParticipantManager.removeParticipant(self, updated);
            }
            if (hasChanges && updatedRoles) {
                updateRecordingViewProperties();
                updateCollabToolbarProperties();
            }
            // Counts accumulate until markParticipantChangesSeen. For example, earlier counts (2,
            // 1) plus 3 joined and 0 left give (5, 1), shown as "+5" and "-1".
            if(!joined.isEmpty() || !left.isEmpty() || updatedRoles) {
                int lastJoinedCount = mVccsParticipantsCountDelta.first == null ? 0 : mVccsParticipantsCountDelta.first;
                int lastLeftCount = mVccsParticipantsCountDelta.second == null ? 0 : mVccsParticipantsCountDelta.second;
                int joinedCount = lastJoinedCount + joined.size();
                int leftCount = lastLeftCount + left.size();
                setVccsParticipantIndicators(joinedCount, leftCount);
            }
        }

        @Override
        public void onNewParticipantList(List<VccsConference.ParticipantStatus> participants) {
            notifyVccsMuteStateChanged(true);
            updateViewProperties(R.id.activity_vccs_minibar_part_recording);
            updateViewProperties(R.id.activity_vccs_minibar_part_recording_icon_outer);
            updateViewProperties(R.id.call_screen_send_video_toggle);

            fireOnViewPropertiesUpdated(R.id.activity_vccs_minibar_part_recording,
                    R.id.activity_vccs_minibar_part_recording_icon_outer,
                    R.id.call_screen_send_video_toggle);

            VccsConference.ParticipantStatus self = ParticipantManager.getSelf();

            boolean hasChanges = !participants.isEmpty();
            boolean updatedRoles = false;
            if (self != null) {
                updatedRoles = ParticipantManager.removeParticipant(self, participants);
            }
            if (hasChanges && updatedRoles) {
                updateRecordingViewProperties();
                updateCollabToolbarProperties();
            }
            setVccsParticipantIndicators(participants.size(), 0);
        }

        // Joining puts the status back to IN_CALL, which hides the overlay and lets the control
        // panel show again.
        @Override
        public void onSelfJoinedConference() {
            super.onSelfJoinedConference();

            updateViewPropertiesAndNotify(R.id.call_activity_minibar);
            updateCollabToolbarProperties();
            updateRecordingViewProperties();
            updateViewPropertiesAndNotify(R.id.video_screen_toolbar);
            mCollabCallStatus = CollabCallStatus.IN_CALL;
            Log.d(TAG, "onSelfJoinedConference: CollabCallStatus = " + CollabCallStatus.IN_CALL);
            updateCollabStatusOverlayProperties();
            updateViewPropertiesAndNotify(R.id.call_control_panel_layout);
        }

        // Being kicked sets KICKED, so the overlay stays up; onCallEnded also keeps this status.
        @Override
        public void onSelfKicked() {
            super.onSelfKicked();

            updateViewPropertiesAndNotify(R.id.call_activity_minibar);
            updateViewPropertiesAndNotify(R.id.video_screen_toolbar);

            mCollabCallStatus = CollabCallStatus.KICKED;
            updateCollabStatusOverlayProperties();
        }

        @Override
        public void OnCollabConnectionFailed() {
            // Sets CONNECTION_FAILED, which shows the overlay and makes isCollabConnectionFailed
            // true.
            super.OnCollabConnectionFailed();
            mCollabCallStatus = CollabCallStatus.CONNECTION_FAILED;
            updateCollabStatusOverlayProperties();
        }

        @Override
        public void onSelfNetworkMuteChanged() {
            notifyVccsMuteStateChanged(true);
        }

        // A new screenshare is shown unzoomed with its container maximized, and remote video is
        // shrunk if it is visible.
        @Override
        public void onScreenshareStarted(@NonNull String screenshareUrl) {
            getSettings().set(ESetting.ScreenSharePreviewVisible, true);
            setScreenshareZoomActive(false);
            getViewProperties(MediaPreview.SCREENSHARE.previewContainerId).setMaximized(true);

            updateScreenshareViewProperties();

            if (isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE)) {
                getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId).setMaximized(false);
                updateVideoViewProperties();
            }
        }

        @Override
        public void onScreenshareStopped() {
            getSettings().set(ESetting.ScreenSharePreviewVisible, false);

            if (isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE)) {
                getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId).setMaximized(true);
                updateVideoViewProperties();
            } else {
                toggleMediaPreviewVisibility(MediaPreview.VIDEO_REMOTE);
            }

            updateCollabScreenShareZoomProperties();
            updateScreenshareViewProperties();
            updateCollabStatusOverlayProperties();
        }

        @Override
        public void onScreenshareUpdate() {
            updateScreenshareViewProperties();
        }

        // Once the conference chat exists, the mute, drawer, minibar and toolbar views are
        // refreshed, then COLLAB_CHAT_LOADED fires.
        @Override
        public void onCollabChatStarted() {
            super.onCollabChatStarted();

            updateMuteViewProperties();
            updateVccsMuteViewProperties();

            updateViewProperties(R.id.call_activity_drawer);
            updateViewProperties(R.id.call_activity_minibar);
            updateViewProperties(R.id.call_activity_minibar_im_container);
            updateViewProperties(R.id.video_screen_toolbar);
            updateViewProperties(R.id.video_screen_vccs_toolbar_container);
            updateViewProperties(R.id.collab_toolbar_chat);

            fireOnViewPropertiesUpdated(R.id.call_activity_drawer, R.id.call_activity_minibar,
                    R.id.call_activity_minibar_im_container, R.id.video_screen_toolbar,
                    R.id.video_screen_vccs_toolbar_container, R.id.collab_toolbar_chat);

            firePresenterEvent(Events.COLLAB_CHAT_LOADED);
        }

        @Override
        public void onNetworkRecordingChanged(boolean isOn) {
            updateRecordingViewProperties();
            updateViewPropertiesAndNotify(R.id.collab_toolbar_network_recording_off);
            updateViewPropertiesAndNotify(R.id.collab_toolbar_network_recording_on);
        }

        // Sets LOCKED and refreshes the overlay, which then shows the locked message.
        public void onConferenceIsLocked() {
            mCollabCallStatus = CollabCallStatus.LOCKED;
            updateCollabStatusOverlayProperties();
        }

        // Sets PIN_REQUIRED and refreshes the overlay, which asks for a passcode.
        public void onPinRequired() {
            mCollabCallStatus = CollabCallStatus.PIN_REQUIRED;
            updateCollabStatusOverlayProperties();
        }

        // A successful PIN moves the overlay to CONNECTING.
        public void onPinSubscriptionSuccess(String pin) {
            mCollabCallStatus = CollabCallStatus.CONNECTING;
            updateCollabStatusOverlayProperties();
        }

        @Override
        public void onCollabKillActivity() {
            // The call activity is closed only when no explanatory overlay (KICKED, CLOSED or
            // LOCKED) is on screen; otherwise the overlay stays so the user can read why the call
            // ended.
            if (mCollabCallStatus != CollabCallStatus.KICKED &&
                    mCollabCallStatus != CollabCallStatus.CLOSED &&
                    mCollabCallStatus != CollabCallStatus.LOCKED
            ) {
                com.lanvino.common.util.Log.d(TAG, "onCollabKillActivity: CallActivity.ACTION_KILL_CALL_ACTIVITY, " +
                        "collab status: " + mCollabCallStatus);
                LocalBroadcastManager
                        .getInstance(getContext())
                        .sendBroadcast(new Intent("ACTION_KILL_CALL_ACTIVITY"));
            } else {
                com.lanvino.common.util.Log.d(TAG, "onCollabKillActivity: collab overlay screen is shown, "
                        + "collab call status = " + mCollabCallStatus);
            }
        }
    };

    private IPhoneCtrlObserver mPhoneCtrlListener = new PhoneObserverAdapter() {
        @Override
        public void onMicrophoneMuteChanged() {
            // Forwards the controller's current mute state to onInputChanged.
            AbstractCallPresenter.this.onInputChanged(getPhoneCtrl().isMicrophoneMuted());
        }
    };

    // Forwards each calls API callback to the presenter method with the same name, so subclasses
    // can override those methods.
    private ICallsApiListener mCallsApiListener = new ICallsApiListener() {
        @Override
        public void onActiveCallChanged(CallInfo callInfo) {
            AbstractCallPresenter.this.onActiveCallChanged(callInfo);
        }

        @Override
        public void onCallUpdated(CallInfo callInfo) {
            AbstractCallPresenter.this.onCallUpdated(callInfo);
        }

        @Override
        public void onNewCall(CallInfo callInfo, boolean isMostImportantCall) {
            AbstractCallPresenter.this.onNewCall(callInfo, isMostImportantCall);
        }

        @Override
        public void onCallEnded(CallInfo callInfo, boolean isLastCall) {
            AbstractCallPresenter.this.onCallEnded(callInfo, isLastCall);
        }

        // Recording start requests take no action here.
        @Override
        public void onCallRecordingStartRequested() {

        }

        @Override
        public void onOutputChanged(EPhoneAudioOutput audioOutput) {
            AbstractCallPresenter.this.onOutputChanged(audioOutput);
        }

        @Override
        public void onCallRecordingStatusChanged() {
            AbstractCallPresenter.this.onCallRecordingStatusChanged();
        }
    };

    // Forwards orientation and capture-device changes; video state changes take no action.
    private IVideoCtrlObserver mVideoControllerListener = new IVideoCtrlObserver() {
        @Override
        public void onVideoStateChanged(VideoData.EVideoState newState, VideoData videoData) { /*nop*/
        }

        @Override
        public void onDeviceOrientationChanged(VideoData.EOrientation orientation) {
            AbstractCallPresenter.this.onDeviceOrientationChanged(orientation);
        }

        @Override
        public void onCaptureDevicesListUpdated() {
            AbstractCallPresenter.this.onCaptureDevicesListUpdated();
        }
    };

    // A buddy list change refreshes the answer view and the popup message, which can depend on
    // buddy data.
    private Buddies.IObserver mBuddyListener = new Buddies.IObserver() {
        @Override
        public void onBuddyListUpdated() {
            updateViewProperties(R.id.call_screen_answer_view);
            updateViewProperties(R.id.call_screen_incoming_popup_message);
            fireOnViewPropertiesUpdated(R.id.call_screen_answer_view, R.id.call_screen_incoming_popup_message);
        }

        @Override
        public void onBuddyPresenceChanged(Buddy buddy) {
        }

        @Override
        public void onBuddyRemoved(Buddy buddy) {
            // Only the popup message is recomputed, but both ids are passed to the fire method,
            // which reports the answer view only if its update flag is already set.
            updateViewProperties(R.id.call_screen_incoming_popup_message);
            fireOnViewPropertiesUpdated(R.id.call_screen_answer_view, R.id.call_screen_incoming_popup_message);
        }
    };
    //</editor-fold>

    //<editor-fold desc="Event firers">
    protected void fireAllViewPropertiesUpdated() {
        // Collects every registered record whose update flag is set, and fires only when there is
        // at least one.
        final List<Integer> ids =
                Observable.fromIterable(mViewPropertiesMap.entrySet())
                        .map(Map.Entry::getValue)
                        .filter(ViewProperties::isUpdated)
                        .map(ViewProperties::getViewId)
                        .toList()
                        .blockingGet();

        if (!ids.isEmpty()) {
            firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, ids);
        }
    }

    private void fireOnViewPropertiesUpdated(Integer... viewIds) {
        // Unlike the method above, this fires even when the filtered list is empty.
        final List<Integer> ids = Observable.fromIterable(Arrays.asList(viewIds))
                .map(this::getViewProperties)
                .filter(viewProperties -> viewProperties.isUpdated() && !viewProperties.isArtificial())
                .map(ViewProperties::getViewId)
                .toList()
                .blockingGet();

        firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, ids);
    }

    protected void fireOnViewPropertiesUpdated(int viewId) {
        // Fires for a single id only when its record is registered and flagged as updated.
        ViewProperties properties = getViewProperties(viewId);
        if (properties.isUpdated() && !properties.isArtificial()) {
            List<Integer> ids = new LinkedList<>();
            ids.add(viewId);

            firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, ids);
        }
    }
    //</editor-fold>
    //</editor-fold>

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was interrupted and is ignored. The request
        // codes must match the ones passed in startRecording and toggleMute.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            return;
        }
        // Recording starts only when every requested permission is granted. The collab controller
        // is told too when collaboration is available.
        if (requestCode == CP_PERMISSION_RECORD_AUDIO_FROM_OTHER || requestCode == CP_PERMISSION_RECORD_AUDIO_CALL_COMMAND) {
            //Multiple permissions from record button. Must check if all permissions were granted
            boolean recordingPermissionGranted = true;

            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    recordingPermissionGranted = false;
                    break;
                }
            }
            if (!recordingPermissionGranted) {
                firePresenterEvent(Events.CALL_RECORD_PERMISSION_MISSING);
                return;
            }
            getPhoneCtrl().turnOnCallRecording();
            if (getCollaborationController().isCollabAvailable()) {
                getCollaborationController().setRecordingCall(true);
            }
            updateRecordingViewProperties();
        } else if (requestCode == CP_PERMISSION_CALL_MICROPHONE) {
            // The phone controller sees the result first; the mute state then follows the first
            // grant result, since toggleMute requests a single permission under this code.
            getPhoneCtrl().microphonePermissionResult(requestCode, permissions, grantResults);

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getCallsApi().setMicMuteState(false);
            } else {
                getCallsApi().setMicMuteState(true);
            }
            updateMuteViewProperties();
            notifyVccsMuteStateChanged(true);
        }
    }

    @Override
    public void explanationDialogCancelled(int requestCode) {
        super.explanationDialogCancelled(requestCode);

        // Cancelling the recording explanation reports the missing permission; cancelling the
        // microphone explanation forces mute.
        switch (requestCode) {
            case CP_PERMISSION_RECORD_AUDIO_CALL_COMMAND:
            case CP_PERMISSION_RECORD_AUDIO_FROM_OTHER:
                firePresenterEvent(Events.CALL_RECORD_PERMISSION_MISSING);
                break;
            case CP_PERMISSION_CALL_MICROPHONE:
                getCallsApi().setMicMuteState(true);
                updateMuteViewProperties();
                notifyVccsMuteStateChanged(true);
                break;
            default:

        }
    }

    // With no active call this does nothing. With the permission it flips the mute state; without
    // it, it asks for record-audio under the microphone request code that
    // onRequestPermissionsResult handles.
    public void toggleMute() {
        if (getActiveCall() == null) {
            return;
        }

        if (PermissionHandler.checkPermission(getContext(), Manifest.permission.RECORD_AUDIO)) {
            if (isMicMuted()) {
                getCallsApi().setMicMuteState(false);
            } else {
                getCallsApi().setMicMuteState(true);
            }
        } else {
            requestOnePermission(
                    Manifest.permission.RECORD_AUDIO,
                    CP_PERMISSION_CALL_MICROPHONE,
                    getString(R.string.tPermissionMicrophone));
        }
    }
    //<editor-fold desc="Commands">
    public void toggleHold() {
        if (getActiveCall() == null) {
            return;
        }
        // Resumes when locally held and holds otherwise; with no active call it does nothing.
        if (getActiveCall().isLocalHold()) {
            getCallsApi().resume();
        } else {
            getCallsApi().hold();
        }
    }

    /**
     * Puts the active call on hold or resumes it. Does nothing if there is no active call.
     *
     * @param newHoldState If true, hold. If false, unhold.
     */
    @UiThread
    public void setHold(boolean newHoldState) {
        if (getActiveCall() == null) {
            return;
        }

        if (newHoldState) {
            getCallsApi().hold();
        } else {
            getCallsApi().resume();
        }
    }

    @UiThread
    public boolean isLocalHold() {
        return getActiveCall() != null && getActiveCall().isLocalHold();
    }

    public void setOutputDevice(EPhoneAudioOutput device) {
        getCallsApi().setOutputDevice(device, true);
    }

    public void toggleSpeaker() {
        getCallsApi().toggleSpeakerByUser();
    }

    public void swapCalls() {
        getCallsApi().swap();
    }

    public void mergeCalls() {
        getCallsApi().merge();
    }

    public void splitCalls() {
        getCallsApi().split();
    }

    public void answer() {
        getCallsApi().answer();
    }

    // Returns true when exactly one call existed before the hangup, even if no active call was
    // hung up.
    public boolean hangupActiveCall() {
        boolean lastCall = getCallsApi().getCalls().size() == 1;
        CallInfo activeCall = getCallsApi().getActiveCall();

        if (activeCall != null) {
            getCallsApi().hangup(activeCall.getCallId());
        }
        return lastCall;
    }

    // Hangs up the most important call, which may be a ringing one; the return value follows the
    // same rule as hangupActiveCall.
    public boolean hangup() {
        boolean lastCall = getCallsApi().getCalls().size() == 1;
        CallInfo mostImportantCall = getCallsApi().getMostImportantCall();

        if (mostImportantCall != null) {
            getCallsApi().hangup(mostImportantCall.getCallId());
        }
        return lastCall;
    }

    public void swapCamera() {
        getCallsApi().swapCamera();
    }

    public boolean isVideoActive() {
        return getActiveCall() != null && getActiveCall().isVideo();
    }

    public boolean isScreenShareActive() {
        return getCollaborationController().isScreenshareActive();
    }

    // In a video call this stops or starts camera capture; in an audio call it starts video
    // instead.
    public void toggleSendVideo() {
        CallInfo activeCall = getActiveCall();
        if (activeCall == null) {
            return;
        }
        if (isVideoActive()) {
            if (activeCall.isSendingVideo()) {
                getCallsApi().stopCapture();
            } else {
                getCallsApi().startCapture();
            }
        } else {
            startVideo();
        }
    }

    public void sendCustomPresetDtmf() {
        // Sends the DTMF string stored in the provisioning preset setting.
        sendDtmf(getSettings().getStr(ESetting.ProvisioningPresetDtmf));
    }

    public void sendDtmf(String dtmf) {
        getCallsApi().sendDtmf(dtmf);
    }

    // Recording

    public boolean isRecordingPossible() {
        // A collab call needs the controller's approval, the user joined, both recording settings
        // on, and no network recording available. Any other call needs recording enabled on the
        // phone controller and a call that is not a server conference.
        if (isCollabCall()) {
            CallInfo activeCall = getActiveCall();

            if (!getCollaborationController().isRecordingPossible(activeCall.getCallId())) {
                return false;
            }

            VccsConference.ParticipantStatus self = ParticipantManager.getSelf();
            boolean isSelfJoined = self != null && self.getCallStatus() == 0;

            boolean isCallRecordingEnabled =
                    getSettings().getBool(ESetting.FeatureCallRecording) &&
                            getSettings().getBool(ESetting.CollaborationRecordingEnabled);

            return isSelfJoined && isCallRecordingEnabled && !isNetworkRecordingPossible();
        }

        CallInfo activeCall = getCallsApi().getActiveCall();

        return getPhoneCtrl().callRecordingEnabled() &&
                activeCall != null && !activeCall.isServerConference();
    }

    public boolean isNetworkRecordingPossible() {
        SimpleVccsConference conference = getCollaborationController().getMonitoredConference();
        return conference != null && conference.hasDropBox();
    }

    public boolean isNetworkRecording() {
        SimpleVccsConference conference = getCollaborationController().getMonitoredConference();
        return conference != null && conference.isNetworkRecording();
    }

    public boolean canStartRecording() {
        return getPhoneCtrl().isTurnOnRecordingPossible();
    }

    public boolean canStopRecording() {
        return getPhoneCtrl().isTurnOffRecordingPossible();
    }

    public void startRecording() {
        HashSet<String> permissions = new HashSet<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A non-empty result means some permissions are still missing. Both are then requested
        // under the record-from-other code, and recording starts in onRequestPermissionsResult if
        // all are granted.
        final Set<String> result = PermissionHandler.checkMultiplePermissions(getContext(), permissions);
        if (!result.isEmpty()) {
            requestMultiplePermissions(permissions, CP_PERMISSION_RECORD_AUDIO_FROM_OTHER,
                    getString(R.string.tPermissionRecordAudio));
            return;
        }

        final CallInfo activeCall = getActiveCall();
        if (activeCall == null) {
            updateRecordingViewProperties();
            return;
        }
        // An ordinary call records locally. A collab call records locally only when its monitored
        // conference has no drop box, and marks the collab call as recording.
        if (!activeCall.isVccsCall()) {
            getPhoneCtrl().turnOnCallRecording();
        } else {
            if (getCollaborationController().isCollabAvailable() &&
                    getCollaborationController().getMonitoredConference() != null &&
                    !getCollaborationController().getMonitoredConference().hasDropBox()) {
                com.lanvino.common.util.Log.d(TAG, "collab starting local recording");
                getPhoneCtrl().turnOnCallRecording();
                getCollaborationController().setRecordingCall(true);
            }
        }
        updateRecordingViewProperties();
    }

    public void setNetworkRecording(boolean recording) {
        getCollaborationController().setNetworkRecording(recording);
    }

    public void stopRecording() {
        // Clears the collab recording flag when collaboration is available, then turns local
        // recording off.
        if (getCollaborationController().isCollabAvailable()) {
            getCollaborationController().setRecordingCall(false);
        }
        getPhoneCtrl().turnOffCallRecording();
        updateRecordingViewProperties();
    }

    public boolean shouldShowDeclineReminder() {
        return getSettings().getBool(ESetting.CallReminderEnabled);
    }

    public void scheduleCallReminder() {
        if (getActiveCall() == null) {
            return;
        }
        // The name comes from the incoming call, falling back to its remote number and then to an
        // unknown-status label. For example, no contact and no number gives the unknown label.
        String name = getCallDisplayName(getIncomingCall());
        if (TextUtils.isEmpty(name) && getIncomingCall() != null) {
            name = getIncomingCall().getRemoteUser();// remote number as a fallback
        }
        if (TextUtils.isEmpty(name)) {
            name = getContext().getString(R.string.pr_status_unknown);
        }

        String callReminderDisplayText = getString(R.string.tCallReminderDisplayTextShort, name);
        getCallReminders().scheduleCallReminder(name, callReminderDisplayText);
    }

    public void sendDeclineMessage(Bundle msgSettings) {
        // Reads the keys that the chat bundle writes. Without BUDDY_IDS nothing is sent, and a
        // missing CONVERSATION_TYPE reads as 0.
        final Iterable<String> buddyKeys = msgSettings.getStringArrayList("BUDDY_IDS");
        if (buddyKeys == null) {
            return;
        }
        ParticipantsSet participants = new ParticipantsSet();
        for (String buddyKey : buddyKeys) {
            participants.add(new Participant(buddyKey));
        }
        String message = msgSettings.getString("INPUT_TEXT");
        int conversationType = msgSettings.getInt("CONVERSATION_TYPE");
        ChatType chatType = ChatType.typeFromInt(conversationType);
        getChatApi().sendMessage(participants, message, chatType, "");
    }

    public boolean canShowStats() {
        EGuiVisibility visibilityType = ClientConfig.get().getGuiVisibility(EGuiElement.CallStatisticsSystemMenu);
        // Stats show only when the GUI element is explicitly Enabled.
        return visibilityType != null && visibilityType == EGuiVisibility.Enabled;
    }

    public boolean isTransferDisabled() {
        // Transfer is off without an active call, in a conference, in a collab call, or when
        // disabled by setting.
        return getActiveCall() == null || getCallsApi().isConference() || isCollabCall() || getSettings().getBool(ESetting.DisableCallTransfer);
    }

    // Blind transfer needs the transfer control enabled and exactly one call.
    public boolean canTransferBlind() {
        return ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) == EGuiVisibility.Enabled &&
                getCallsApi().getCalls().size() == 1;
    }

    public boolean canTransferAttended() {
        // Attended transfer needs exactly two calls on a single account, plus the transfer control
        // enabled.
        final boolean visibility = ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) == EGuiVisibility.Enabled;
        return getCallsApi().getCalls().size() == 2 && visibility && getCallsApi().isUsingOneAccount();
    }

    public boolean canPark() {
        return getPhoneCtrl().isCallParkEnabled();
    }

    public boolean isStarCodesEnabled() {
        return StarCodesPresenter.isStarCodesEnabled(getPhoneCtrl());
    }

    public void callStarCode(String starCode, Boolean isActiveCall) {
        // For an active call the code is sent as DTMF on that call. Otherwise a new call is
        // placed, unless the call count has reached the maximum, in which case the limit dialog is
        // shown.
        if (isActiveCall) {
            CallData activeCall = getPhoneCtrl().getActiveCall();
            if (activeCall != null)
                getPhoneCtrl().sendDtmf(activeCall.getCallId(), starCode);
        } else {
            if (getPhoneCtrl().getCallCount() >= getSettings().getInt(ESetting.MaxCallsAllowed)) {
                firePresenterEvent(Events.SHOW_MAX_CALLS_REACHED_DIALOG);
            } else {
                getPhoneCtrl().call(starCode, null, "");
            }
        }
    }

    public void parkCall() {
        // Parking needs an active call and exactly one call. The about-to-park flag is set before
        // the extension is checked.
        if (getActiveCall() == null || getCallsApi().getCalls().size() != 1) {
            return;
        }
        getPhoneCtrl().setAboutToCallPark(true);

        final String extension = getSettings().getStr(ESetting.CallParkExtension);

        final boolean usePhoneNumberFormatting = getSettings().getBool(ESetting.FeaturePhoneNumberFormatting);
        final boolean stripDash = getSettings().getBool(ESetting.StripDash);
        final int mode = getSettings().getInt(ESetting.CallParkMode);
        // The extension is normalized with the same formatting and dash settings used elsewhere,
        // and only a valid user name or phone number proceeds.
        final String callParkExtension = PhoneNumberUtils.getCompletelyGoodPhoneNumber(extension, usePhoneNumberFormatting, stripDash);

        if (Validator.isValidUserName(callParkExtension) || Validator.isValidPhoneNumber(callParkExtension)) {
            String toastMessage = getString(R.string.tCallParkingAt) + " " + getSettings().getStr(ESetting.CallParkLocation);
            firePresenterEvent(Events.SHOW_TOAST, toastMessage);
            // Mode 0 transfers the call to the extension; modes 1 and 2 place a new call to it on
            // the same account. Other modes only show the toast.
            if (mode == 0) {
                if (getActiveCall().isTransferPossible()) {
                    getCallsApi().transferTo(callParkExtension);
                } else {
                    // A transfer that is not possible clears the park flag and tells the user.
                    getPhoneCtrl().setAboutToCallPark(false);
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tPhoneTabTransferNotPossible));
                }
            } else if (mode == 1 || mode == 2) {
                getCallsApi().call(callParkExtension, getActiveCall().getAccountId());
            }
        }
    }

    public void attendedTransfer() {
        getCallsApi().attendedTransfer();
    }

    public boolean canStartVideo() {
        return getCallsApi().canStartVideo();
    }

    public boolean canStopVideo() {
        return getCallsApi().canStopVideo();
    }

    public void startVideo() {
        getCallsApi().startVideo();
    }

    public void stopVideo() {
        getCallsApi().stopVideo();
    }

    // The microphone can change whenever an active call exists.
    private boolean isMicChangeAllowed() {
        return getActiveCall() != null;
    }

    protected boolean isVideoRejected(CallInfo callInfo) {
        // A call counts as video-rejected only when it ended up as audio and the calls API marked
        // the video as rejected.
        return callInfo != null && !callInfo.isVideo() && callInfo.isVideoRejected();
    }

    public void setupDeviceOrientation() {
        getVideoController().setupDeviceOrientation();
    }

    public SurfaceView getLocalVideoSurface() {
        return getVideoController().getCapturingSurface();
    }

    public SurfaceView getRemoteVideoSurface() {
        return getVideoController().getRemoteVideoSurface();
    }
    //</editor-fold>

    //<editor-fold desc="Collaboration">
    public boolean isCollabConnectionAvailable() {
        return getCollaborationController().hasVccsConnection();
    }

    public boolean isCollabStatusConnecting() {
        return getCollaborationController().isCollabStatusConnecting();
    }

    public boolean isCurrentUserModerator() {
        return ParticipantManager.isCurrentUserModerator();
    }

    public boolean hasAssignedVideoFloor() {
        return getCollaborationController().hasAssignedVideoFloor();
    }

    public boolean getChimeStatus() {
        return getCollaborationController().isChimeActive();
    }

    public boolean isConferenceLocked() {
        return getCollaborationController().isConferenceLocked();
    }

    public boolean isCollabConnectionFailed() {
        return mCollabCallStatus == CollabCallStatus.CONNECTION_FAILED;
    }

    public void setChime(boolean isChimeEnabled) {
        getCollaborationController().setChime(isChimeEnabled);
    }

    public void setLockConference(boolean isLocked) {
        getCollaborationController().setLockConference(isLocked);
    }

    public void copyVccsLink() {
        // Disposes any earlier request so only the latest invite link fires JOIN_LINK_READY.
        if (mInviteDisposable != null) {
            mInviteDisposable.dispose();
        }

        mInviteDisposable = getCollaborationController()
                .rx()
                .getInviteUrl()
                .subscribe(
                        invite -> firePresenterEvent(Events.JOIN_LINK_READY, invite.getTextInvite()),
                        e -> Log.e(TAG, "copyVccsLink: ", e)
                );
    }

    public void assignVideoFloorToMe(boolean assign) {
        SimpleVccsConference monitoredConference = getCollaborationController().getMonitoredConference();
        final VccsConference.ConferenceDetails details = monitoredConference != null ?
                monitoredConference.getDetails() : null;
        // Assigning uses the conference's socket participant number; unassigning, or a conference
        // without details, sends -1.
        final int socketNumber = details != null ? details.getSocketParticipantNumber() : -1;
        getCollaborationController().setVideoFloor(assign ? socketNumber : -1);
    }

    //</editor-fold>

    //<editor-fold desc="Conversion device">
    public void dispositionSendToVoicemail() {
        // Sends the ringing call to voicemail, or logs when no incoming call exists.
        if (getCallsApi().getIncomingCall() != null) {
            final int incomingCallId = getCallsApi().getIncomingCall().getCallId();
            getPhoneCtrl().dispositionSendToVoicemail(incomingCallId);
        } else {
            com.lanvino.common.util.Log.i(TAG, "Don't have active incoming call ");
        }
    }

    public void dispositionPushToMobile() {
        // Pushes the ringing call to mobile, or logs when no incoming call exists.
        if (getCallsApi().getIncomingCall() != null) {
            final int incomingCallId = getCallsApi().getIncomingCall().getCallId();
            getPhoneCtrl().dispositionPushToMobile(incomingCallId);
        } else {
            com.lanvino.common.util.Log.i(TAG, "Don't have active incoming call ");
        }
    }
    //</editor-fold>

    //<editor-fold desc="VCCS Mute">

    public void changeVccsMuteState() {
        // Needs a monitored conference with details. The roulette turns the click into new mute
        // info, the views refresh, and then only the local and network changes it marks are sent.
        final SimpleVccsConference monitoredConference = getCollaborationController().getMonitoredConference();
        if (monitoredConference == null || monitoredConference.getDetails() == null) {
            return;
        }

        final boolean isLocalMute = isMicMuted();
        final boolean isServerMute = getCollaborationController().isNetworkMuted();
        final boolean isMuteLockEnabled = monitoredConference.getDetails().getMuteLocked();

        mVccsMuteInfo = mMuteRoulette.onMuteClicked(isLocalMute, isServerMute, isMuteLockEnabled);
        updateVccsMuteViewProperties();
        if (mVccsMuteInfo.shouldSendLocal) {
            getPhoneCtrl().setMicrophoneMute(mVccsMuteInfo.localMuteState);
        }
        if (mVccsMuteInfo.shouldSendNetwork) {
            getCollaborationController().networkMute(mVccsMuteInfo.networkMuteState);
        }
    }
    //</editor-fold>

    //<editor-fold desc="VCCS Participants">
    public void markParticipantChangesSeen() {
        // Called when a collab call ends; it clears both counters and hides their badges.
        setVccsParticipantIndicators(0, 0);
    }
    //</editor-fold>

    public boolean shouldReplaceMoreOptionsWithTransfer() {
        return getSettings().getBool(ESetting.ReplaceMoreOptionsWithTransferCallScreen);
    }

    // Quality shows only for an unheld ACTIVE call with the indicator feature on.
    private boolean shouldShowCallQuality() {
        final CallInfo call = getActiveCall();
        if (call == null) {
            return false;
        }
        final boolean isCallQualityEnabled = getSettings().getBool(ESetting.FeatureCallQualityIndicator);
        final boolean isHeld = call.isLocalHold() || call.isRemoteHold();
        return call.getState() == CallInfo.ECallState.ACTIVE && !isHeld && isCallQualityEnabled;
    }

    private String getCallQualityText() {
        // The label, color and icon all come from the assets for the current quality value, so
        // they always agree.
        return getString(CallQualityUiAssets.findAssets(CallQualityObservable.getCurrentValue()).getLabel());
    }

    private int getCallQualityTextColor() {
        return ContextCompat.getColor(getContext(),
                CallQualityUiAssets.findAssets(CallQualityObservable.getCurrentValue()).getColor());
    }

    private int getCallQualityIcon() {
        return CallQualityUiAssets.findAssets(CallQualityObservable.getCurrentValue()).getDrawable();
    }

    //<editor-fold desc="Timing">
    private void startIntervalTimer() {
        com.lanvino.common.util.Log.d(TAG, "Starting repeated timer");
        // The runnable reads mRepeater each time it reposts, so stopIntervalTimer ends the loop by
        // removing pending callbacks and clearing the field.
        mRepeater = () -> {
            onIntervalTimer();
            if (mLocalTimerLoop != null) {
                mLocalTimerLoop.postDelayed(mRepeater, mRepeatInterval);
            }
        };

        // The first tick runs right away, so the timer view fills in without a one-second delay.
        mRepeater.run();
    }

    protected void stopIntervalTimer() {
        // A null token removes every pending callback and message on this handler, not only the
        // repeater.
        mLocalTimerLoop.removeCallbacksAndMessages(null);
        mRepeater = null;
    }

    @UiThread
    protected void onIntervalTimer() {
        // Refreshes only the timer view, then fires ON_TIMER for subclasses and views.
        updateViewPropertiesAndNotify(R.id.call_screen_timer);
        firePresenterEvent(Events.ON_TIMER);
    }
    //</editor-fold>

    public Observable<UnreadImIndicatorData> getUnreadImIndicatorObservable() {
        // Follows the conference chat room and switches to that room's unread count whenever the
        // chat info changes. Results are debounced by 100 ms; the map runs on the computation
        // scheduler used by debounce, so UI_NOTIFICATION_REQUIRED fires from that thread.
        return getCollaborationController()
                .getCollabXmppChatInfoObservable()
                .map(optional -> {
                    if (optional.getHasValue()) {
                        return optional.getValue().getChatRoomJid();
                    }
                    // An empty optional maps to this fixed literal, so the chain still emits and
                    // switchMap still has a key to query.
                    return "bzzz";
                })
                .toFlowable(BackpressureStrategy.LATEST)
                .switchMap(s -> getImData().getChatRepo().getFlowableUnreadMessageCount(s))
                .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map(integer -> {
                    UnreadImIndicatorData indicatorVisibility = new UnreadImIndicatorData();
                    // Counts from 1 to 9 show as digits and 10 or more as "9+". A zero count, or a
                    // call that is not a collab call, hides the badge.
                    if (isCollabCall() && integer > 0) {
                        indicatorVisibility.text = integer < 10 ? String.valueOf(integer) : "9+";
                        indicatorVisibility.isVisible = true;
                        firePresenterEvent(Events.UI_NOTIFICATION_REQUIRED);
                    } else {
                        indicatorVisibility.text = "";
                        indicatorVisibility.isVisible = false;
                    }
                    return indicatorVisibility;
                })
                .toObservable();
    }

}
