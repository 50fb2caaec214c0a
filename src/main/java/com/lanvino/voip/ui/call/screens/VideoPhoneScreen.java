/*
 * Runs the in-call video screen: it binds the injected views, turns presenter events into view
 * updates, and forwards toolbar, click and dialog actions to VideoPhoneScreenPresenter. Events
 * arrive in onPresenterEvent, which reapplies view properties, reloads the collaboration toolbar
 * when a toolbar id changed, and drives the auto-hide of call controls. Auto-hide shares
 * mHideControlsCounter and mHideControlsOnTimeout: onResume arms it, onPause disarms it, and
 * touches or UI notifications reset the count. animateCallControls sends the visibility to the
 * call coordinator screen and slides the toolbar, info bars and footer. onCreate must call super
 * before setting up the surface and toolbar.
 */
package com.lanvino.voip.ui.call.screens;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.customelements.internal.views.BlinkImageView;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorBackgroundDrawable;
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid;
import com.lanvino.common.uiframework.branding.ColorImageView;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.branding.ColorToolbarImpl;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog.Builder.ScreenBuilder;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.device.Device.EManufacturer;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter.Events;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter.MediaPreview;
import com.lanvino.voip.ui.call.presenters.VideoPhoneScreenPresenter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.lanvino.common.controller.settings.ESetting.ColorCallBackground;
import static com.lanvino.common.controller.settings.ESetting.ColorCallText;
import static com.lanvino.common.uiframework.dialogs.ScreenHolderDialog.STYLE_FLOATING;
import static com.lanvino.common.uiframework.dialogs.ScreenHolderDialog.builder;
import static com.lanvino.common.util.Optional.strict;

/**
 * The presenter type argument must match the class returned by getPresenterClass.
 */
@Layout(R.layout.call_activity_video_screen_v2)
public class VideoPhoneScreen extends AbstractCallScreen<VideoPhoneScreenPresenter> {
    private static final String TAG = "VideoPhoneScreen";
    /**
     * Key of the boolean sent to the call coordinator screen by animateCallControls; the value it
     * carries is the visible flag, so true means controls shown.
     */
    public static final String KEY_MESSAGE_FULLSCREEN_MODE = "KEY_MESSAGE_FULLSCREEN_MODE";
    /**
     * Number of ON_TIMER ticks between hide attempts: controls hide on every tick where the
     * counter is a multiple of 5, such as the 5th and the 10th.
     */
    private static final int FULLSCREEN_TIMEOUT = 5;
    /**
     * Private dialog ids passed to showDialog and matched in createDialog; any other id goes to
     * the superclass.
     */
    private static final int DIALOG_COLLAB_CHAT = 0x00D01001;
    private static final int DIALOG_COLLAB_PARTICIPANTS = 0x00D01002;
    private static final int DIALOG_COLLAB_VIDEO_SETTINGS = 0x00D01003;

    /**
     * Counts ON_TIMER ticks while auto-hide is armed; reset to 0 by onResume, touch release or
     * cancel, and UI_NOTIFICATION_REQUIRED, so the full timeout restarts each time.
     */
    private int mHideControlsCounter;
    /**
     * True only between onResume and onPause, so timer ticks while paused never hide controls.
     */
    private boolean mHideControlsOnTimeout;

    @InjectView(R.id.video_screen_local_container) public ViewGroup mLocalVideoContainer;
    @InjectView(R.id.video_screen_footer_container) public ViewGroup mFooterContainer;
    @Clickable @InjectView(R.id.button_video_mute) public TwoStateImageView mVideoMute;
    @Clickable @InjectView(R.id.video_screen_hangup) public ImageView mVideoHangup;
    @Clickable @InjectView(R.id.call_screen_send_video_toggle) public TwoStateImageView mCameraOnOff;
    @Clickable @InjectView(R.id.call_screen_camera_front_back) @ColorImageView(ColorCallText) public ImageView mCameraFrontBack;
    @Clickable @InjectView(R.id.call_screen_local_video_toggle) public TwoStateImageView mLocalVideoToggle;
    @Clickable @InjectView(R.id.video_screen_tap_to_send_video) @ColorBackgroundSolid(ColorCallBackground) @ColorText(ColorCallText) public TextView mTapToSend;
    @InjectView(R.id.call_screen_fps) public TextView mFps;

    @InjectView(R.id.call_screen_not_sending_video_bar) @ColorBackgroundSolid(ColorCallBackground) @ColorText(ColorCallText) public TextView mNotSendingVideo;
    @InjectView(R.id.call_screen_waiting_video_bar) @ColorBackgroundSolid(ColorCallBackground) @ColorText(ColorCallText) public TextView mWaitingVideo;

    @Clickable @InjectView(R.id.video_screen_container) public RelativeLayout mContainer;

    /**
     * Read from the BriaGraph singleton on each call; used only to choose the participant list
     * dialog style.
     */
    private Device getDevice() {
        return BriaGraph.INSTANCE.getDevice();
    }

    @Override
    public void onPresenterEvent(PresenterEvent event) {
        // The local surface is set up before the superclass handles the same event.
        if(event.getType() == Events.VIEW_PROPERTIES_UPDATED) {
            setupLocalVideoSurface();
        }

        super.onPresenterEvent(event);

        if(event.getType() == Events.VIEW_PROPERTIES_UPDATED) {
            // Event data is the list of changed view ids; any() yields a Single that blockingGet
            // resolves at once, because fromIterable emits synchronously. An empty list gives
            // false and leaves the toolbar alone.
            if(Observable.fromIterable((List<Integer>) event.getData()).any(TOOLBAR_PROPERTY_IDS::contains).blockingGet()) {
                loadCollabToolbar();
            }
        }

        if(event.getType() == Events.ON_TIMER && mHideControlsOnTimeout) {
            // Pre-increment, so the check sees the new count: a counter of 4 becomes 5, and 5 % 5
            // == 0 triggers the hide.
            final int counterValue = ++mHideControlsCounter;
            boolean executeAction = false;
            if (counterValue % FULLSCREEN_TIMEOUT == 0){
                executeAction = true;
            }
            // Even when the count hits a multiple, controls hide only while video or screen share
            // is active; otherwise the counter keeps rising and nothing moves.
            if(executeAction && (getPresenter().isVideoActive() || getPresenter().isScreenShareActive()))
                animateCallControls(false);
        } else if(event.getType() == Events.UI_NOTIFICATION_REQUIRED) {
            // Showing controls here restarts the countdown, so the next hide needs a full
            // FULLSCREEN_TIMEOUT ticks.
            mHideControlsCounter = 0;
            animateCallControls(true);
        } else if (event.getType() == Events.JOIN_LINK_READY) {
            // For JOIN_LINK_READY the event data is the link string, copied with the join-link
            // label before the toast.
            AndroidUtils.copyTextToClipboard(getActivity(), (String) event.getData(), getString(R.string.tCollab_JoinCollabLink));
            toastLong(R.string.tCollab_JoinLinkCopiedToClipboard);
        }
        debug("Presenter event! " + event.getType() + ": " + event.getData());
    }

    @Override
    public Class<? extends VideoPhoneScreenPresenter> getPresenterClass() {
        return VideoPhoneScreenPresenter.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLocalVideoSurface();

        loadCollabToolbar();
    }

    @Override
    public void onStart(Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // On finger release or cancel, controls are shown and the countdown restarts. Returning
        // false leaves the touch unconsumed, so normal touch handling still runs.
        OnTouchListener onTouchListener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent
                    .ACTION_CANCEL) {
                mHideControlsCounter = 0;
                animateCallControls(true);
            }
            return false;
        };
        getLayout().setOnTouchListener(onTouchListener);

        // Unread IM state arrives from the presenter. It is observed on the main thread because
        // the handler changes views, and errors go to CrashInDebug instead of the view.
        Disposable disposable = getPresenter().getUnreadImIndicatorObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> {
                    mUnreadImIndicator.setVisibility((v.isVisible? View.VISIBLE : View.GONE));
                    mUnreadImIndicator.setText(v.text);
                }, e -> CrashInDebug.with(TAG, e));
        // Kept with the start/stop disposables so it pairs with onStop.
        mStartStopDisposables.add(disposable);
    }

    @Override
    public void onStop(boolean goingBackwards) {
        super.onStop(goingBackwards);
        // Detaches the listener added in onStart, keeping the two calls balanced.
        getLayout().setOnTouchListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // on API 26 the local video surface properties are reapplied when resuming
        if (Build.VERSION.SDK_INT == 26 && getLocalVideoSurface() != null) {
            // Uses the properties stored under R.id.local_video_surface, the id assigned in
            // getInitialViewProperties.
            getPresenter().getViewProperties(R.id.local_video_surface).apply(getLocalVideoSurface());
        }
        mHideControlsCounter = 0;
        // Arms auto-hide only after the counter is cleared, so resuming never inherits an old
        // count.
        mHideControlsOnTimeout = true;
    }

    @Override
    public void onPause(boolean goingForward) {
        super.onPause(goingForward);
        // Disarming first stops timer ticks from hiding controls while paused; the controls are
        // then forced visible.
        mHideControlsOnTimeout = false;
        // On API 26 the surface is hidden here and restored in onResume by reapplying its stored
        // properties.
        if (Build.VERSION.SDK_INT == 26 && getLocalVideoSurface() != null)
            getLocalVideoSurface().setVisibility(View.GONE);
        animateCallControls(true);
    }

    @Override
    public ViewGroup getLocalVideoContainer() {
        return mLocalVideoContainer;
    }

    @Override
    protected View getTapToSendView() {
        return mTapToSend;
    }

    @Override
    protected List<ViewProperties> getInitialViewProperties() {
        List<ViewProperties> initialProperties = super.getInitialViewProperties();

        // Skipped when the presenter has no surface. Otherwise the surface gets the fixed id so
        // its ViewProperties can later be looked up under R.id.local_video_surface.
        if(getPresenter().getLocalVideoSurface() != null) {
            getPresenter().getLocalVideoSurface().setId(R.id.local_video_surface);
            initialProperties.add(new ViewProperties(getPresenter().getLocalVideoSurface()));
        }

        return initialProperties;
    }

    @Override
    protected void applyViewProperties(int resId) {

        // Fetched once before the switch; each branch below reads visibility or checked state from
        // it.
        ViewProperties lastSeenProperties = getPresenter().getViewProperties(resId);

        switch(resId) {
            case R.id.call_screen_recording_icon:
                // After the base apply, the recording icon blinks while visible and stops blinking
                // otherwise.
                super.applyViewProperties(resId);
                if(lastSeenProperties.getVisibility() == View.VISIBLE)
                    mInfoBarsRecordingIcon.startBlinking();
                else
                    mInfoBarsRecordingIcon.stopBlinking(true);
                break;
            case R.id.local_video_surface:
                // This id is not passed to the superclass; the surface is set up first so the
                // stored properties have a view to apply to.
                setupLocalVideoSurface();
                lastSeenProperties.apply(getLocalVideoSurface());
                break;
            case R.id.activity_vccs_minibar_part_recording:
                super.applyViewProperties(resId);
                // Blinking starts only when checked and not already blinking. These two branches
                // never stop it.
                if (lastSeenProperties.isChecked() && ! mParticipantsRecordingIndicator.isBlinking())
                    mParticipantsRecordingIndicator.startBlinking();
                break;
            case R.id.activity_vccs_minibar_part_recording_icon_outer:
                super.applyViewProperties(resId);
                if (lastSeenProperties.isChecked() && ! mParticipantsRecordingIndicator.isBlinking())
                    mParticipantsRecordingIndicator.startBlinking();
                break;
            default: super.applyViewProperties(resId); break;
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            // Only the local video toggle is handled here; every other click falls through to the
            // superclass.
            case R.id.call_screen_local_video_toggle: getPresenter().toggleMediaPreviewVisibility(MediaPreview.VIDEO_LOCAL); break;
            default: super.onClick(view); break;
        }
    }

    @Override
    protected Dialog createDialog(int id, Bundle b) {
        switch(id) {
            case DIALOG_COLLAB_CHAT:
                // Chat opens as a floating screen with the caller's bundle. The window can be
                // null, so the transparent background is set only when it exists.
                Dialog chatDialog = builder(getActivity()).screen(ECallScreenList.CONVERSATION).style(STYLE_FLOATING).bundle(b).build();
                Window chatWindow = chatDialog.getWindow();
                if(chatWindow != null) {
                    chatWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                return chatDialog;
            case DIALOG_COLLAB_PARTICIPANTS:
                ScreenBuilder participantListDialogBuilder = builder(getActivity()).screen(ECallScreenList.COLLAB_PARTICIPANT_LIST);
                Dialog participantsListDialog;
                // Samsung devices in landscape use style 3; all others get a bottom sheet, both
                // with the caller's bundle.
                if (AndroidUtils.isLandscape(getActivity()) && getDevice().getManufacturer() == EManufacturer.Samsung) {
                    participantsListDialog = participantListDialogBuilder.style(3).bundle(b).build();
                } else {
                    participantsListDialog = participantListDialogBuilder.bottomSheet().bundle(b).build();
                }
                Window participantsListWindow = participantsListDialog.getWindow();
                if(participantsListWindow != null) {
                    participantsListWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                return participantsListDialog;
            case DIALOG_COLLAB_VIDEO_SETTINGS:
                // Video settings opens as a bottom sheet with no bundle.
                return builder(getActivity()).screen(ECallScreenList.COLLAB_VIDEO_SETTINGS).bottomSheet().build();
        }
        return super.createDialog(id, b);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Toolbar menu actions go to the presenter and return true. Recording, lock and chime
        // changes also ask for a refresh of both ids of their on/off pair. Hold, video, network
        // recording and video floor changes do not.
        switch (item.getItemId()) {
            case R.id.collab_toolbar_recording_on:
                getPresenter().startRecording();
                getPresenter().requestViewPropertiesUpdate(R.id.collab_toolbar_recording_on, R.id.collab_toolbar_recording_off);
                return true;
            case R.id.collab_toolbar_recording_off:
                getPresenter().stopRecording();
                getPresenter().requestViewPropertiesUpdate(R.id.collab_toolbar_recording_on, R.id.collab_toolbar_recording_off);
                return true;

            case R.id.collab_toolbar_hold:
                getPresenter().setHold(true); return true;
            case R.id.collab_toolbar_unhold:
                getPresenter().setHold(false); return true;

            case R.id.collab_toolbar_lock_conference:
                getPresenter().setLockConference(true);
                getPresenter().requestViewPropertiesUpdate(R.id.collab_toolbar_lock_conference, R.id.collab_toolbar_unlock_conference);
                return true;
            case R.id.collab_toolbar_unlock_conference:
                getPresenter().setLockConference(false);
                getPresenter().requestViewPropertiesUpdate(R.id.collab_toolbar_lock_conference, R.id.collab_toolbar_unlock_conference);
                return true;

            case R.id.collab_toolbar_chime_enable:
                getPresenter().setChime(true);
                getPresenter().requestViewPropertiesUpdate(R.id.collab_toolbar_chime_disable, R.id.collab_toolbar_chime_enable);
                return true;
            case R.id.collab_toolbar_chime_disable:
                getPresenter().setChime(false);
                getPresenter().requestViewPropertiesUpdate(R.id.collab_toolbar_chime_disable, R.id.collab_toolbar_chime_enable);
                return true;

            case R.id.collab_toolbar_add_video: getPresenter().startVideo(); return true;
            case R.id.collab_toolbar_remove_video: getPresenter().stopVideo(); return true;

            case R.id.collab_toolbar_network_recording_on: getPresenter().setNetworkRecording(true); return true;
            case R.id.collab_toolbar_network_recording_off: getPresenter().setNetworkRecording(false); return true;

            case R.id.collab_toolbar_copy_vccs_link: getPresenter().copyVccsLink(); return true;

            case R.id.collab_toolbar_chat:
                // When chat is unavailable nothing opens, but the item still counts as handled.
                if (getPresenter().isCollabChatAvailable()) {
                    Bundle b = getInCallChatInfo();
                    // The chat bundle comes from getInCallChatInfo, with a flag marking that it
                    // opens inside the call screen.
                    b.putBoolean("INSIDE_CALL_SCREEN", true);
                    showDialog(DIALOG_COLLAB_CHAT, b);
                }
                return true;
            case R.id.collab_toolbar_participants:
                // Participant changes are marked seen before the list dialog opens.
                getPresenter().markParticipantChangesSeen();
                showDialog(DIALOG_COLLAB_PARTICIPANTS);
                return true;

            case R.id.collab_toolbar_assign_video_floor_to_me:
                getPresenter().assignVideoFloorToMe(true); return true;
            case R.id.collab_toolbar_remove_video_floor:
                getPresenter().assignVideoFloorToMe(false); return true;

            case R.id.collab_toolbar_video_settings: showDialog(DIALOG_COLLAB_VIDEO_SETTINGS); return true;
        }

        // Items not matched here go to the superclass.
        return super.onMenuItemClick(item);
    }

    /**
     * Inflates the collaboration menu only when it is missing or empty, so repeated calls never
     * add duplicate items. Each item is shown only if the presenter's properties for its id say
     * VISIBLE. Coloring and the click listener are reapplied on every call. Runs from onCreate and
     * on property updates touching toolbar ids.
     */
    private void loadCollabToolbar() {
        Menu menu = mVccsToolbar.getMenu();
        if(menu == null || menu.size() == 0) {
            mVccsToolbar.inflateMenu(R.menu.phone_collab_toolbar);
            menu = mVccsToolbar.getMenu();
        }
        for(int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            int id = item.getItemId();
            item.setVisible(getPresenter().getViewProperties(id).getVisibility() == View.VISIBLE);
        }
        ColorToolbarImpl toolbar = new ColorToolbarImpl(getActivity(), BriaGraph.INSTANCE.getSettings(), BriaGraph.INSTANCE.getColoring());
        toolbar.colorToolbar(mVccsToolbar, ColorCallBackground, strict(ColorCallText));
        mVccsToolbar.setOnMenuItemClickListener(this::onMenuItemClick);

    }

    /**
     * Union of the toolbar view id and the presenter's toolbar ids, filled once in the static
     * block; the HashSet drops duplicates. onPresenterEvent checks changed ids against it.
     */
    private static final Set<Integer> TOOLBAR_PROPERTY_IDS = new HashSet<>();
    static {
        TOOLBAR_PROPERTY_IDS.add(R.id.video_screen_toolbar);
        for(int id : VideoPhoneScreenPresenter.TOOLBAR_PROPERTY_IDS)
            TOOLBAR_PROPERTY_IDS.add(id);
    }
    /**
     * Its visibility decides whether the toolbar and info bars slide in animateCallControls.
     */
    @InjectView(R.id.video_screen_vccs_toolbar_container) public ViewGroup mCollabToolbarContainer;
    @InjectView(R.id.video_screen_toolbar) public Toolbar mVccsToolbar;
    @InjectView(R.id.video_screen_bars_container) public ViewGroup mInfoBarsContainer;

    /**
     * Its top margin is added to the info bar hide offset.
     */
    @InjectView(R.id.call_screen_call_quality_layout) @ColorBackgroundDrawable(ColorCallBackground) public ViewGroup mCallQualityContainer;
    @InjectView(R.id.call_screen_call_quality_icon) public ImageView mCallQualityIcon;
    @InjectView(R.id.call_screen_call_quality_text) public TextView mCallQualityText;
    @InjectView(R.id.call_screen_encrypted_img) @ColorBackgroundDrawable(ColorCallBackground) public ImageView mInfoBarsEncrypted;
    @InjectView(R.id.call_screen_recording_icon_layout) @ColorBackgroundDrawable(ColorCallBackground) public ViewGroup mInfoBarsRecordingLayout;
    @InjectView(R.id.call_screen_recording_icon) public BlinkImageView mInfoBarsRecordingIcon;
    @InjectView(R.id.call_screen_recording_icon_outer) public ImageView mInfoBarsRecordingIconOuter;


    @InjectView(R.id.button_video_mute_vccs_container) @Clickable private ViewGroup mVccsMuteContainer;
    @InjectView(R.id.button_video_mute_vccs_icon) private ImageView mVccsMuteMainIcon;
    @InjectView(R.id.button_video_mute_vccs_overlay) private ImageView mVccsMuteOverlayIcon;

    @InjectView(R.id.activity_vccs_minibar_part_added) private TextView mNewParticipantsIndicator;
    @InjectView(R.id.activity_vccs_minibar_part_removed) private TextView mLeftParticipantsIndicator;
    @InjectView(R.id.activity_vccs_minibar_part_recording_icon_outer) private ImageView mParticipantsNetworkRecordingIndicator;
    /**
     * Started blinking from applyViewProperties when the matching property is checked.
     */
    @InjectView(R.id.activity_vccs_minibar_part_recording) private BlinkImageView mParticipantsRecordingIndicator;
    /**
     * Visibility and text are set from the presenter's unread IM observable.
     */
    @InjectView(R.id.call_activity_minibar_new_im_count) private TextView mUnreadImIndicator;

    @Override
    public void onNewMessage(Bundle message, IScreenEnum from) {
        super.onNewMessage(message, from);
        // Only messages from the call coordinator screen are handled; a missing zoom flag reads as
        // false.
        if(from == ECallScreenList.CALL_COORDINATOR_PHONE) {
            boolean zoomActive = message.getBoolean("SCREEN_SHARE_ZOOM_ACTIVE");
            getPresenter().setScreenshareZoomActive(zoomActive);
            if(getPresenter().isMediaPreviewVisible(MediaPreview.SCREENSHARE)) {
                // With the screen share preview visible, zoom hides controls and no zoom shows
                // them.
                animateCallControls(!zoomActive);
            } else {
                animateCallControls(true); //controls can't be hidden while screen share isn't visible
            }
        }
    }

    /**
     * The visible flag is always sent to the coordinator first. When showing, the toolbar and info
     * bars return to 0 only if the toolbar container is visible, and the footer returns unless
     * screen share is both visible and active while zoom is on. When hiding, the toolbar moves up
     * by its height and the info bars by that height plus the call-quality top margin, e.g. 56 + 8
     * gives -64. The footer moves down by its height plus bottom margin, e.g. 120 + 16 gives 136.
     */
    private void animateCallControls(boolean visible) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_MESSAGE_FULLSCREEN_MODE, visible);
        sendMessage(bundle, ECallScreenList.CALL_COORDINATOR_PHONE);
        if(visible) {
            if(mCollabToolbarContainer.getVisibility() == View.VISIBLE) {
                mCollabToolbarContainer.animate().translationY(0);
                mInfoBarsContainer.animate().translationY(0);
            }
            if(getPresenter().isMediaPreviewVisible(MediaPreview.SCREENSHARE)) {
                if(!getPresenter().isScreenShareActive()) {
                    mFooterContainer.animate().translationY(0);
                } else {
                    if(!getPresenter().getScreenshareZoomActive()) {
                        mFooterContainer.animate().translationY(0);
                    }
                }
            } else {
                mFooterContainer.animate().translationY(0);
            }
        } else {
            if(mCollabToolbarContainer.getVisibility() == View.VISIBLE) {
                mCollabToolbarContainer.animate().translationY(-mCollabToolbarContainer.getHeight());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCallQualityContainer.getLayoutParams();
                int margin = params.topMargin;
                mInfoBarsContainer.animate().translationY(-mCollabToolbarContainer.getHeight() - margin);
            }
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mFooterContainer.getLayoutParams();
            int margin = params.bottomMargin;
            mFooterContainer.animate().translationY(mFooterContainer.getHeight() + margin);
        }
    }

    @Override
    public String getTitle() {
        return "REPORT THIS BUG!";
    }

}
