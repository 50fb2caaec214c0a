/*
 * Runs a tablet call screen with a video screen in a main container and a chat or participant-list
 * screen in a start-side drawer, plus a minibar of toggles and an incoming-call popup. Clicks and
 * presenter events change the presenter's ViewProperties, and applyViewProperties then pushes each
 * change onto the views, often animated. Media-preview toggles are sent as bundles to the video
 * and coordinator screens, and VIDEO_TABLET replies with which previews it shows so the matching
 * toggle buttons can be enabled or disabled. A drawer listener stores the drawer state in the
 * presenter, hides the minibar toggles and footer while the drawer is open, and resumes or pauses
 * the drawer's screen. Subscriptions made in onStart go into mStartStopDisposables.
 */
package com.lanvino.voip.ui.call.screens;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.BlinkImageView;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid;
import com.lanvino.common.uiframework.branding.ColorImageView;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.EMinibarIcon;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.call.presenters.CallTabletCoordinatorPresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The Presenter bound lets every getPresenter() call here reach the CallTabletCoordinatorPresenter
 * methods, such as the active minibar icon and network recording.
 */
@Layout(R.layout.call_activity_coordinator_v2)
public class CallTabletCoordinatorScreen <Presenter extends CallTabletCoordinatorPresenter> extends AbstractCallCoordinatorScreen<Presenter>
{
    /**
     * Tag passed to CrashInDebug when either onStart subscription reports an error.
     */
    private static final String TAG = CallTabletCoordinatorScreen.class.getSimpleName();
    /**
     * Dialog id shared by showDialog, dismissDialog and createDialog for the DTMF popup.
     */
    private static final int POPUP_DTMF = 0xa00001;

    /**
     * Rotates to 180 degrees while the incoming popup is collapsed and back to 0 when expanded.
     */
    @InjectView(R.id.call_screen_incoming_collapse)             @Clickable @ColorImageView(ESetting.ColorCallText) @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)    private ImageView mCollapseExpandButton;
    @InjectView(R.id.call_screen_local_video_toggle)            @Clickable  private TwoStateImageView mToggleLocalVideo;
    @InjectView(R.id.call_screen_remote_video_toggle)           @Clickable  private TwoStateImageView mToggleRemoteVideo;
    @InjectView(R.id.call_screen_screenshare_toggle)            @Clickable  private TwoStateImageView mToggleScreenShare;
    /**
     * Drawer opened from the start edge; its open state drives the listener below and the back
     * handling.
     */
    @InjectView(R.id.call_activity_drawer)                                  private DrawerLayout mDrawerLayout;
    /**
     * Holds either the CONVERSATION or the COLLAB_PARTICIPANT_LIST screen; its view tag is the
     * name used to find that screen when pausing or resuming it.
     */
    @InjectView(R.id.call_activity_navigation_container)                    private ViewGroup mNavigationContainer;
    /**
     * Hosts the VIDEO or VIDEO_TABLET screen placed by goTo.
     */
    @InjectView(R.id.call_activity_main_container)                          private ViewGroup mMainContainer;
    /**
     * Slides out to the left by its own width when hidden and back to 0 when shown.
     */
    @InjectView(R.id.call_activity_minibar)                                 private @ColorBackgroundSolid(ESetting.ColorNavBar) ViewGroup mMinibar;


    @Clickable @ColorImageView(ESetting.ColorCallText) @RippleOnTouchUnbounded(ESetting.ColorBrandDefault) @InjectView(R.id.call_screen_arrow_up)                           private ImageView mBackButton;
    @Clickable @ColorImageView(ESetting.ColorCallText) @RippleOnTouchUnbounded(ESetting.ColorBrandDefault) @InjectView(R.id.call_screen_camera_front_back)               private ImageView mCameraFrontBack;
    @Clickable @ColorImageView(ESetting.ColorCallText) @RippleOnTouchUnbounded(ESetting.ColorBrandDefault) @InjectView(R.id.padlock_button)                                 private ImageView mPadlock;

    @Clickable @ColorImageView(ESetting.ColorCallText) @RippleOnTouchUnbounded(ESetting.ColorBrandDefault) @InjectView(R.id.output_button)                                  private ImageView mCallOutput;
    @Clickable @ColorImageView(ESetting.ColorCallText) @RippleOnTouchUnbounded(ESetting.ColorBrandDefault) @InjectView(R.id.call_screen_contact_button)                    private ImageView mChevron;
    @Clickable                                                                                             @InjectView(R.id.call_screen_push_to_cell)                       public ImageView mPushToCell;
    @Clickable @ColorImageView(ESetting.ColorCallText) @RippleOnTouchUnbounded(ESetting.ColorBrandDefault) @InjectView(R.id.menu_button)                                   private ImageView mCallMenu;
    @Clickable                                                                                             @InjectView(R.id.call_screen_voice_mail)                        public ImageView mVoiceMail;

    @Clickable @ColorImageView(ESetting.ColorCallText) @RippleOnTouchUnbounded(ESetting.ColorBrandDefault) @InjectView(R.id.dtmf_button)                                     private ImageView mCallDtmf;
    @Clickable                                                                                             @InjectView(R.id.split_call_button)                                private ImageView mCallSplitConference;
    @Clickable @ColorImageView(ESetting.ColorCallText) @RippleOnTouchUnbounded(ESetting.ColorBrandDefault) @InjectView(R.id.add_call_button)                                    private ImageView mCallAddCall;
    @Clickable                                                                                             @InjectView(R.id.button_hold)                                      private TwoStateImageView mCallHold;
    @Clickable                                                                                             @InjectView(R.id.merge_call_button)                                private ImageView mCallMergeCalls;
    @Clickable @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)                                         @InjectView(R.id.button_call_record_vccs_container)                private ViewGroup mRecordContainer;
    @InjectView(R.id.button_call_record_vccs_outer)             @ColorImageView(ESetting.ColorCallText)    private ImageView mRecordIcon;
    @InjectView(R.id.button_call_record_vccs_inner)                                                        private BlinkImageView mRecordDot;
    @Clickable @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)                                         @InjectView(R.id.button_mute_vccs_container)                       private ViewGroup mVccsMuteContainer;
    @InjectView(R.id.button_mute_vccs_icon)                                                                private ImageView mVccsMuteMainIcon;
    @InjectView(R.id.button_mute_vccs_overlay)                                                             private ImageView mVccsMuteOverlayIcon;
    @Clickable                                                                                             @InjectView(R.id.call_screen_send_video_toggle)                    private TwoStateImageView mCameraOnOff;
    @Clickable                                                                                             @InjectView(R.id.button_mute)                                      private TwoStateImageView mCallMute;
    @Clickable                                                                                             @InjectView(R.id.call_screen_hangup)                               private ImageView mHangup;
    @Clickable                                                                                             @InjectView(R.id.call_screen_swap)                                 private ImageView mSwapCalls;

    @Clickable @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)                                         @InjectView(R.id.activity_vccs_minibar_part_container)             private ViewGroup mMinibarParticipants;
    @InjectView(R.id.activity_vccs_minibar_part_icon)                                                      private ImageView mMinibarParticipantsIcon;
    @InjectView(R.id.activity_vccs_minibar_part_selection)                                                 private ImageView mMinibarParticipantsSelector;
    @InjectView(R.id.activity_vccs_minibar_part_recording)                                                 private BlinkImageView mParticipantsRecordingIndicator;
    @InjectView(R.id.activity_vccs_minibar_part_recording_icon_outer)                                      private ImageView mParticipantsNetworkRecordingIndicator;
    @InjectView(R.id.activity_vccs_minibar_part_added)                                                     private TextView mNewParticipantsIndicator;
    @InjectView(R.id.activity_vccs_minibar_part_removed)                                                   private TextView mLeftParticipantsIndicator;

    @InjectView(R.id.call_activity_minibar_toggles_container)                                              private LinearLayout mToggleButtonsContainer;
    @Clickable @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)                                         @InjectView(R.id.call_activity_minibar_im_container)               private ViewGroup mMinibarIm;
    @InjectView(R.id.call_activity_minibar_im_icon)                                                        private ImageView mMinibarImIcon;
    @InjectView(R.id.call_activity_minibar_im_selection)                                                   private ImageView mMinibarImSelector;
    /**
     * Visibility and text come from the presenter's unread-message observable subscribed in
     * onStart.
     */
    @InjectView(R.id.call_activity_minibar_new_im_count)                                                   private TextView mUnreadImIndicator;

    @InjectView(R.id.call_screen_top_bar_layout)                                                           private ViewGroup mTitleBarContainer;
    @InjectView(R.id.call_screen_header) @ColorBackgroundSolid(ESetting.ColorCallNavBar)                   private ViewGroup mHeaderContainer;
    @InjectView(R.id.call_control_panel_layout)                                                            private ViewGroup mCallPanelContainer;
    @InjectView(R.id.call_screen_footer_container)                                                         private ViewGroup mFooterButtonsContainer;
    @InjectView(R.id.call_screen_voice_push_container)                                                     private ViewGroup mVoicePushContainer;

    @InjectView(R.id.call_screen_display_name)                  @ColorText(ESetting.ColorCallText)          private TextView mCallDisplayName;
    @InjectView(R.id.call_screen_call_state)                    @ColorText(ESetting.ColorCallText)          private TextView mCallState;
    @InjectView(R.id.call_screen_timer)                         @ColorText(ESetting.ColorCallText)          private TextView mCallTimer;

    /**
     * Slides down by its full height before it is made INVISIBLE, and slides up from the bottom
     * when shown.
     */
    @InjectView(R.id.call_screen_incoming_container)                                                       private ViewGroup mIncomingPopupContainer;
    /**
     * The height of this content is the downward offset used while the popup is collapsed.
     */
    @InjectView(R.id.call_screen_incoming_content_wrapper)                                                 private ViewGroup mIncomingPopupContent;
    @InjectView(R.id.call_screen_incoming_display_name)         @ColorText(ESetting.ColorCallText)          private TextView mIncomingDisplayName;
    @InjectView(R.id.call_screen_incoming_avatar)                                                          private ImageView mIncomingAvatar;
    @InjectView(R.id.call_screen_incoming_status_account)       @ColorText(ESetting.ColorCallText)          private TextView mIncomingCallStatus;
    @Clickable                                                                                             @InjectView(R.id.call_screen_incoming_popup_message)     private ImageView mQuickResponseButton;
    @Clickable                                                                                             @InjectView(R.id.call_screen_incoming_popup_decline)     private ImageView mDeclineButton;
    @Clickable                                                                                             @InjectView(R.id.call_screen_incoming_popup_answer)      protected ImageView mAnswerButton;

    /**
     * Shown or hidden from a debounced presenter stream, so brief flips in the flag never reach
     * the view.
     */
    @InjectView(R.id.call_screen_arrow_up_indicator)                                                       private View mBackIndicator;

    /**
     * Branded enum of the screen last placed in the main container by goTo; read by
     * getVisibleScreens.
     */
    IScreenEnum mainContainerScreen;
    /**
     * Branded enum of the screen last placed in the drawer's container by goTo; read by
     * getVisibleScreens.
     */
    IScreenEnum navigationContainerScreen;

    /**
     * Keeps presenter state and the drawer's screen lifecycle in step with the drawer as it opens
     * and closes.
     */
    private DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.SimpleDrawerListener() {

        @Override
        public void onDrawerOpened(View drawerView)
        {
            // The checked flag on the drawer's properties is what onCreate reads to rebuild the
            // drawer content after recreation.
            getPresenter().getViewProperties(R.id.call_activity_drawer).setChecked(true);
            // Each visibility change is followed by applyViewProperties, because changing the
            // ViewProperties alone does not reach the view.
            getPresenter().getViewProperties(R.id.call_activity_minibar_toggles_container).setVisibility(View.GONE);
            applyViewProperties(R.id.call_activity_minibar_toggles_container);
            getPresenter().getViewProperties(R.id.call_screen_footer_container).setVisibility(View.GONE);
            applyViewProperties(R.id.call_screen_footer_container);

            // Opening the drawer on the participants panel counts as having seen the joined and
            // left changes.
            if (getPresenter().getActiveIcon() == EMinibarIcon.PANEL_PARTICIPANTS)
                getPresenter().markParticipantChangesSeen();

            // The drawer's screen is resumed only while the drawer is open.
            changeDrawerScreenResumedState(true);
        }

        @Override
        public void onDrawerClosed(View drawerView)
        {
            // Clearing the flag means a later onCreate will not reopen drawer content.
            getPresenter().getViewProperties(R.id.call_activity_drawer).setChecked(false);
            getPresenter().getViewProperties(R.id.call_activity_minibar_toggles_container).setVisibility(View.VISIBLE);
            applyViewProperties(R.id.call_activity_minibar_toggles_container);
            getPresenter().getViewProperties(R.id.call_screen_footer_container).setVisibility(View.VISIBLE);
            applyViewProperties(R.id.call_screen_footer_container);

            // Pauses the drawer's screen while it is out of sight.
            changeDrawerScreenResumedState(false);
        }
    };

    /**
     * Handles a few call-presenter events here; all other events, and every handled one except
     * COLLAB_CHAT_LOADED, still go on to the superclass.
     */
    @Override
    public void onPresenterEvent(PresenterEvent aEvent)
    {
        if(aEvent.getType() instanceof AbstractCallPresenter.Events
            || aEvent.getType() instanceof AbstractCallPresenter.Events)
        {
            if(aEvent.getType() == AbstractCallPresenter.Events.CONTACT_PHOTO_LOADED)
            {
                // When photo is loaded, set avatar drawable
                mIncomingAvatar.setImageDrawable(getPresenter().getLatestCallAvatar(getActivity()));
            }
            else if(aEvent.getType() == AbstractCallPresenter.Events.COLLAB_CHAT_LOADED)
            {
                // Navigates only if the presenter reports the chat as available, using the bundle
                // from getInCallChatInfo.
                if(getPresenter().isCollabChatAvailable()) {
                    flow(getInCallChatInfo()).goTo(ECallScreenList.CONVERSATION);
                }
                // Returning here skips the superclass handling for this event.
                return;
            }
            else if(aEvent.getType() == AbstractCallPresenter.Events.REMOTE_HELD)
            {
                // Closes the keypad popup when the remote side holds the call.
                dismissDialog(POPUP_DTMF);
            }
            else if (aEvent.getType() == AbstractCallPresenter.Events.REQUEST_DTMF)
            {
                // A presenter request opens the same DTMF popup as the keypad button.
                showDialog(POPUP_DTMF);
            }
            else if(aEvent.getType() == AbstractCallPresenter.Events.JOIN_LINK_READY) {
                // The event data must be the link String; it is copied under the join-link label
                // and then confirmed with a long toast.
                AndroidUtils.copyTextToClipboard(getActivity(), (String) aEvent.getData(), getString(R.string.tCollab_JoinCollabLink));
                toastLong(R.string.tCollab_JoinLinkCopiedToClipboard);
            }
        }

        // Reached for every event except COLLAB_CHAT_LOADED, so base handling also runs after the
        // cases above.
        super.onPresenterEvent(aEvent);
    }

    /**
     * aScreen must be an ECallScreenList, or the cast fails. Video screens go into the main
     * container, chat and participant list into the drawer container, and all others are handled
     * by the superclass.
     */
    @Override
    public void goTo(IScreenEnum aScreen, Bundle aBundle)
    {
        ECallScreenList screen = (ECallScreenList) aScreen;
        // A bundle is created when none is given so that the flags below can always be added.
        if(aBundle == null)
        {
            aBundle = new Bundle(1);
        }
        // Every target, including those passed to the superclass, receives this flag.
        aBundle.putBoolean("INSIDE_CALL_SCREEN", true);

        switch (screen) {
            case VIDEO:
            case VIDEO_TABLET:
                // Screens hosted in a container of this coordinator are told not to act on their
                // own up button.
                aBundle.putBoolean("IGNORE_UP_BUTTON", true);
                // The branded variant is stored rather than the requested enum, so
                // getVisibleScreens reports what branding resolves to.
                mainContainerScreen = getScreenManager().getScreenBranding().brand(screen);
                mScreenManager.show(screen, mMainContainer, aBundle);
                break;
            case CONVERSATION:
            case COLLAB_PARTICIPANT_LIST:
                aBundle.putBoolean("IGNORE_UP_BUTTON", true);
                // Opening the other drawer screen replaces this field, so only the latest drawer
                // screen is reported as visible.
                navigationContainerScreen = getScreenManager().getScreenBranding().brand(screen);
                mScreenManager.show(screen, mNavigationContainer, aBundle);
                break;
            default:
                super.goTo(aScreen, aBundle);
                break;
        }
    }

    /**
     * Hides whichever screen occupies the drawer container; used when the drawer's properties
     * become disabled.
     */
    private void removeDrawerScreen() {
        mScreenManager.hide(mNavigationContainer);
    }

    /**
     * Sets up the video screen, registers the drawer listener, reopens drawer content if the
     * drawer was open, and always ends by showing VIDEO.
     */
    @Override
    public void onCreate(Bundle aSavedInstance)
    {
        super.onCreate(aSavedInstance);
        // Makes sure a VIDEO screen instance exists, built from the saved state when there is one,
        // before any navigation below.
        mScreenManager.getOrCreate(ECallScreenList.VIDEO, aSavedInstance);
        mDrawerLayout.addDrawerListener(mDrawerListener);
        // Restore drawer content.
        if (getPresenter().getViewProperties(R.id.call_activity_drawer).isChecked()) {
            EMinibarIcon icon = getPresenter().getActiveIcon();
            if (icon == null || icon == EMinibarIcon.PANEL_IM) {
                flow(aSavedInstance).goTo(ECallScreenList.CONVERSATION);
            }
            else if (icon == EMinibarIcon.PANEL_PARTICIPANTS) {
                flow(aSavedInstance).goTo(ECallScreenList.COLLAB_PARTICIPANT_LIST);
            }
        }
        // Runs whether or not drawer content was restored, so the main container always gets the
        // video screen.
        flow(aSavedInstance).goTo(ECallScreenList.VIDEO);
    }

    /**
     * Sets the incoming avatar from the presenter and subscribes the unread-message badge and back
     * indicator to their presenter streams.
     */
    @Override
    public void onStart(Bundle aSavedInstance)
    {
        super.onStart(aSavedInstance);
        mIncomingAvatar.setImageDrawable(getPresenter().getLatestCallAvatar(getActivity()));

        // Each emission gives both visibility and text, so the badge is shown or hidden and
        // relabeled together on the main thread.
        Disposable disposable = getPresenter().getUnreadImIndicatorObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isVisAndText -> {
                    mUnreadImIndicator.setVisibility(isVisAndText.isVisible ? View.VISIBLE : View.GONE);
                    mUnreadImIndicator.setText(isVisAndText.text);
                }, error -> CrashInDebug.with(TAG, error));
        // Kept with the other subscriptions tied to the start and stop cycle.
        mStartStopDisposables.add(disposable);

        // Debounce to filter out rapid successive changes of the back indicator.
        disposable = getPresenter().getBackIndicatorVisible()
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(val -> mBackIndicator.setVisibility(val ? View.VISIBLE : View.GONE), error -> CrashInDebug.with(TAG, error));
        mStartStopDisposables.add(disposable);
    }

    /**
     * Each resume asks the tablet video screen for its current preview states.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Bundle b = new Bundle();
        b.putBoolean("KEY_PREVIEW_STATES_REQUEST", true);
        // The reply comes back through onNewMessage from VIDEO_TABLET and sets which toggle
        // buttons are enabled.
        sendMessage(b, ECallScreenList.VIDEO_TABLET);
    }

    @Override
    public boolean onBackPressed(boolean aFromDispatch)
    {
        // An open drawer takes the back press and closes, so back never leaves the call screen
        // while the drawer is open.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            return true;
        }
        return super.onBackPressed(aFromDispatch);
    }

    @Override
    public void onClick(final View aView)
    {
        // The superclass handles shared call controls first; this switch adds only the
        // tablet-specific ids.
        super.onClick(aView);
        switch (aView.getId())
        {
            case R.id.call_screen_local_video_toggle:
                toggleMediaContainerVisibility(AbstractCallPresenter.MediaPreview.VIDEO_LOCAL);
                break;

            case R.id.call_screen_remote_video_toggle:
                toggleMediaContainerVisibility(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE);
                break;

            case R.id.call_screen_screenshare_toggle:
                toggleMediaContainerVisibility(AbstractCallPresenter.MediaPreview.SCREENSHARE);
                break;

            case R.id.activity_vccs_minibar_part_container:
                // A second tap on the participants button closes the drawer only when it already
                // shows participants. Example: with the drawer open on chat, the tap swaps the
                // content to the participant list and the drawer stays open.
                if (mDrawerLayout.isDrawerOpen(Gravity.START) && getPresenter().getActiveIcon() == EMinibarIcon.PANEL_PARTICIPANTS) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                else {
                    flow().goTo(ECallScreenList.COLLAB_PARTICIPANT_LIST);
                    // The active icon is set after navigating, so the drawer listener and a later
                    // onCreate know which panel the drawer holds.
                    getPresenter().setActiveIcon(EMinibarIcon.PANEL_PARTICIPANTS);
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                break;

            case R.id.call_activity_minibar_im_container:
                // Same toggle pattern as the participants button; a null icon counts as the chat
                // panel.
                EMinibarIcon icon = getPresenter().getActiveIcon();
                // Screen already opened and another tap closes.
                if (mDrawerLayout.isDrawerOpen(Gravity.START) && (icon == null || icon == EMinibarIcon.PANEL_IM)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                else {
                    // The in-call chat bundle from the presenter goes with the navigation, so the
                    // conversation opens for this call.
                    flow(getPresenter().getInCallChatBundle()).goTo(ECallScreenList.CONVERSATION);
                    getPresenter().setActiveIcon(EMinibarIcon.PANEL_IM);
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                break;

            case R.id.button_call_record_vccs_container:
                // VCCS record.
                if (getPresenter().isNetworkRecordingPossible() && getPresenter().isCollabCall()) {
                    if (!getPresenter().isNetworkRecording()) {
                        getPresenter().setNetworkRecording(true);
                    }
                    else {
                        getPresenter().setNetworkRecording(false);
                    }
                }
                // Local records.
                else if (getPresenter().canStartRecording()) {
                    getPresenter().startRecording();
                }
                else {
                    getPresenter().stopRecording();
                }
                break;

            case R.id.dtmf_button:
                showDialog(POPUP_DTMF);
                break;
            case R.id.call_screen_arrow_up:
                // Up arrow hands off to the activity's back handling instead of navigating
                // directly.
                getActivity().onBackPressed();
                break;
            case R.id.call_screen_incoming_popup_answer:
                startCallAnswer(mAnswerButton);
                break;
            case R.id.call_screen_incoming_popup_decline:
                startCallDecline(mIncomingPopupContainer);
                break;
            case R.id.call_screen_incoming_popup_message:
                startCallDeclineWithMessage();
                break;
            case R.id.call_screen_incoming_collapse:
                toggleCollapsedIncomingState();
                break;
        }
    }

    /**
     * Handles the video-floor and link-copy menu entries; any other item goes to the superclass.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.call_option_assign_video_floor_to_me:
            {
                // Passing true asks for the video floor for this user, and passing false releases
                // it.
                getPresenter().assignVideoFloorToMe(true);
                return true;
            }

            case R.id.call_option_remove_floor:
            {
                getPresenter().assignVideoFloorToMe(false);
                return true;
            }

            case R.id.call_option_copy_vccs_link:
            {
                getPresenter().copyVccsLink();
                return true;
            }

            default:
                return super.onMenuItemClick(item);
        }
    }

    /**
     * Flips the preview flag in the presenter, then reads back the new value so the message
     * carries the state after the toggle.
     */
    private void toggleMediaContainerVisibility(AbstractCallPresenter.MediaPreview aContainerId)
    {
        getPresenter().toggleMediaPreviewVisibility(aContainerId);

        Bundle b = new Bundle(1);
        // The key comes from the preview enum. Example: VIDEO_LOCAL visible, toggled, so the
        // bundle holds its key mapped to false.
        b.putBoolean(aContainerId.getKey(), getPresenter().isMediaPreviewVisible(aContainerId));
        // The same bundle goes to the video screen and both coordinator screens, so each one reads
        // the new state under the same key.
        sendMessage(b, ECallScreenList.VIDEO);
        sendMessage(b, ECallScreenList.CALL_COORDINATOR_TABLET);
        sendMessage(b, ECallScreenList.CALL_COORDINATOR_PHONE);
    }

    /**
     * Only messages from VIDEO_TABLET are handled beyond the superclass; they report which
     * previews are currently displayed.
     */
    @Override
    public void onNewMessage(Bundle aBundle, IScreenEnum aFrom)
    {
        super.onNewMessage(aBundle, aFrom);

        if (aFrom == ECallScreenList.VIDEO_TABLET)
        {
            // Missing keys read as false, which leaves the matching toggle enabled.
            boolean isRemoteVisible = aBundle.getBoolean(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.getKey(), false);
            boolean isScreenSharingDisplayed = aBundle.getBoolean(AbstractCallPresenter.MediaPreview.SCREENSHARE.getKey(), false);

            // The remote and screen-share toggles are disabled while their content is displayed;
            // the local video toggle is not changed here.
            getPresenter().getViewProperties(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.toggleButtonId).setEnabled(!isRemoteVisible);
            getPresenter().getViewProperties(AbstractCallPresenter.MediaPreview.SCREENSHARE.toggleButtonId).setEnabled(!isScreenSharingDisplayed);

            // Both buttons are applied so the new enabled state reaches the views.
            applyViewProperties(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.toggleButtonId);
            applyViewProperties(AbstractCallPresenter.MediaPreview.SCREENSHARE.toggleButtonId);
        }
    }


    /**
     * Builds the DTMF popup anchored to the keypad button; other dialog ids go to the superclass.
     */
    @Override
    protected Dialog createDialog(int aDialogId, Bundle aBundle)
    {
        if(aDialogId == POPUP_DTMF)
        {
            final int width = getResources().getDimensionPixelSize(R.dimen.call_control_panel_width);
            final int height = getResources().getDimensionPixelSize(R.dimen.call_control_panel_height);
            // The popup height is the control panel height plus one list item. Example: 300 px
            // plus 48 px gives a 348 px tall popup.
            final int height_divider = getResources().getDimensionPixelSize(R.dimen.list_item_size);

            // The dialog's own screen is DTMF, and the caller's bundle is passed through to it.
            return ScreenHolderDialog.builder(getActivity())
                    .screen(ECallScreenList.DTMF)
                    .anchorView(mCallDtmf)
                    .arrowColor(Color.DKGRAY)
                    .arrowDirection(1)
                    .gravity(Gravity.BOTTOM)
                    .height(height + height_divider)
                    .width(width)
                    .backgroundColor(Color.DKGRAY)
                    .bundle(aBundle)
                    .build();
        }

        return super.createDialog(aDialogId, aBundle);
    }

    /**
     * The superclass applies the generic properties first; the switch then adds tablet-specific
     * behaviour for chosen view ids.
     */
    @Override
    protected void applyViewProperties(int aViewId)
    {
        super.applyViewProperties(aViewId);

        ViewProperties prop = getPresenter().getViewProperties(aViewId);
        switch (aViewId)
        {
            // Disabling the drawer also removes the screen inside it.
            case R.id.call_activity_drawer:
                // When the drawer is disabled, its contents are hidden.
                if (!prop.isEnabled()) {
                    removeDrawerScreen();
                }
                break;

            case R.id.call_screen_incoming_collapse:
            {
                // Rotation is animated, so the button turns instead of jumping to the new angle.
                mCollapseExpandButton.animate().rotation(prop.isChecked()
                        ? 180
                        : 0);
                break;
            }

            // Compares the view's current visibility with the requested one, so the popup is
            // animated only on a real change and only repositioned otherwise.
            case R.id.call_screen_incoming_container:
            {
                boolean oldVisible = mIncomingPopupContainer.getVisibility() == View.VISIBLE;
                boolean newVisible = prop.getVisibility() == View.VISIBLE;

                // Hiding slides the popup down by its full height, and it becomes INVISIBLE only
                // when the slide ends.
                if(oldVisible && !newVisible)
                {
                    // Remove from view
                    mIncomingPopupContainer.animate()
                            .translationY(mIncomingPopupContainer.getHeight())
                            .setListener(new AnimatorListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    mIncomingPopupContainer.setVisibility(View.INVISIBLE);
                                }
                            });

                } else if (!oldVisible && newVisible)
                {
                    // Show this popup from bottom of the screen
                    mIncomingPopupContainer.setVisibility(View.VISIBLE);
                    // Clearing the listener stops a hide listener left on this view's animator
                    // from making the newly shown popup INVISIBLE when the show animation ends. A
                    // collapsed popup stops at its content height, an expanded one at 0.
                    mIncomingPopupContainer.animate()
                            .translationY(prop.isChecked() ? mIncomingPopupContent.getHeight() : 0)
                            .setListener(null);
                } else
                {
                    // A popup that stays hidden is left alone; a visible one moves to match its
                    // collapsed or expanded state.
                    if(oldVisible)
                    {
                        // If it was visible, adjust location based on collapsed / expanded state
                        mIncomingPopupContainer.animate()
                                .translationY(prop.isChecked() ? mIncomingPopupContent.getHeight() : 0);
                    }
                }
                break;
            }
            case R.id.activity_vccs_minibar_part_recording:
            {
                // The isBlinking check keeps a running blink from being restarted each time
                // properties are applied.
                if (prop.isChecked() && !mParticipantsRecordingIndicator.isBlinking()) {
                    mParticipantsRecordingIndicator.startBlinking();
                }
                else if (!prop.isChecked()) {
                    mParticipantsRecordingIndicator.stopBlinking(false);
                }
                break;
            }
            case R.id.activity_vccs_minibar_part_recording_icon_outer:
            {
                // This case only starts the participants recording indicator; stopping it is left
                // to the part_recording case.
                if (prop.isChecked() && !mParticipantsRecordingIndicator.isBlinking()) {
                    mParticipantsRecordingIndicator.startBlinking();
                }
                break;
            }
            case R.id.button_call_record_vccs_container:
            {
                // The record dot blinks while its container's properties are checked and stops
                // otherwise.
                if (prop.isChecked()) {
                    mRecordDot.startBlinking();
                }
                else {
                    mRecordDot.stopBlinking(false);
                }
                break;
            }
            case R.id.activity_vccs_minibar_part_container:
            {
                // When the participants button becomes GONE, an open drawer is closed.
                if (mDrawerLayout.isDrawerOpen(Gravity.START) && prop.getVisibility() == View.GONE) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                break;
            }

            case R.id.call_activity_minibar:
                // Same pattern as the incoming popup, but sideways: hiding slides left by the
                // minibar width then sets INVISIBLE, and showing makes it VISIBLE as the slide
                // back to 0 begins. An unchanged visibility does nothing.
                final boolean oldVisible = mMinibar.getVisibility() == View.VISIBLE;
                final boolean newVisible = prop.getVisibility() == View.VISIBLE;

                if(oldVisible && !newVisible)
                {
                    mMinibar.animate().translationX(-mMinibar.getWidth()).setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            mMinibar.setVisibility(View.INVISIBLE);
                        }
                    });

                } else if(!oldVisible && newVisible)
                {
                    mMinibar.animate().translationX(0).setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                            mMinibar.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;

            case R.id.menu_button:
            {
                if (getPresenter().shouldReplaceMoreOptionsWithTransfer()) {
                    prop.setImageResource(R.drawable.btn_onestep_calltransfer);
                    // The properties are applied again so the transfer icon is shown, and the
                    // break skips the default handling.
                    super.applyViewProperties(aViewId);
                    break;
                }
            }
            // Falls through to the default handling when not replaced.

            default:
                super.applyViewProperties(aViewId);
        }
    }


    /**
     * Flips the collapsed state of the incoming popup and its button together. If either flag is
     * checked, both become unchecked, otherwise both become checked. Example: popup false and
     * button true give false for both, so the popup expands.
     */
    private void toggleCollapsedIncomingState()
    {
        ViewProperties incomingProps = getPresenter().getViewProperties(R.id.call_screen_incoming_container);
        ViewProperties collapseProps = getPresenter().getViewProperties(R.id.call_screen_incoming_collapse);

        boolean visible = incomingProps.isChecked() || collapseProps.isChecked();
        incomingProps.setChecked(!visible);
        collapseProps.setChecked(!visible);

        // Applying both moves the popup and rotates the button to the new state.
        applyViewProperties(incomingProps.getViewId());
        applyViewProperties(collapseProps.getViewId());
    }

    /**
     * Finds the drawer's screen by the container's tag and resumes or pauses it; if no screen
     * matches, nothing happens.
     */
    private void changeDrawerScreenResumedState(boolean resumed)
    {
        String tag = String.valueOf(mNavigationContainer.getTag());
        AbstractScreen<?> existing = mScreenManager.findScreenByName(tag);
        if (existing != null) {
            if (resumed) {
                mScreenManager.resumeScreen(existing.getDescriptor(), false);
            }
            else {
                mScreenManager.pauseScreen(existing.getDescriptor(), false);
            }
        }
    }

    /**
     * Unregisters the drawer listener once the screen is destroyed so it no longer runs.
     */
    @Override
    public void onDestroy(boolean aFinishing) {
        super.onDestroy(aFinishing);
        mDrawerLayout.removeDrawerListener(mDrawerListener);
    }

    @Override
    public Class<Presenter> getPresenterClass() {
        return (Class<Presenter>) CallTabletCoordinatorPresenter.class;
    }


    /**
     * Navigation proxy for this screen with no bundle; flow(bundle) attaches one.
     */
    @Override
    public INavigationFlow.NavigationProxy flow() {
        return new INavigationFlow.NavigationProxy(this, null);
    }

    @Override
    public INavigationFlow.NavigationProxy flow(Bundle bundle) {
        return flow().withBundle(bundle);
    }

    /**
     * Reports this screen plus the screens last placed in each container by goTo; the set holds
     * only the values those fields last received.
     */
    @Override
    public Set<IScreenEnum> getVisibleScreens() {
        Set<IScreenEnum> visible = new HashSet<>();
        visible.add(mDescriptor);
        if (mainContainerScreen != null) {
            visible.add(mainContainerScreen);
        }
        if (navigationContainerScreen != null) {
            visible.add(navigationContainerScreen);
        }
        return visible;
    }

    /**
     * No active screen is tracked here: the getter returns none and the setter ignores its
     * argument, while the shown screens are recorded by goTo.
     */
    @Override
    protected IScreenEnum getActiveScreen() {
        return null;
    }

    @Override
    protected void setActiveScreen(IScreenEnum screen)
    {
        // do nothing
    }

    /**
     * No intent handler is supplied for this screen.
     */
    @Override
    public AbstractIntentHandler getIntentHandler() {
        return null;
    }
}
