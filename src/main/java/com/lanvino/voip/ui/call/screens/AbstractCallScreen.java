/*
 * Base screen for an active call that turns taps, menu picks, dialog results and presenter events
 * into presenter calls, and keeps every injected view in step with per-view ViewProperties that
 * the presenter holds by view id. The lifecycle order matters: onCreate seeds the presenter with
 * snapshots of the injected views, onStart pushes the stored state back onto the views and then
 * subscribes, onStop unsubscribes, and onDestroy tears the presenter down only when it allows it.
 * After that, state changes flow one way: the presenter updates ViewProperties and sends
 * VIEW_PROPERTIES_UPDATED with the ids, and the screen applies them. Declining runs through
 * decline, an optional reminder dialog, then finishDeclineAction. Subclasses supply the video
 * containers that the setup methods move the presenter's render surfaces into.
 */
package com.lanvino.voip.ui.call.screens;

import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.QuickRensponseActive;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.PopupMenuExtensionsKt;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EAudioOutput;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.counterpath.sdk.android.VideoRenderGLES20;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import kotlin.Unit;

public abstract class AbstractCallScreen<Presenter extends AbstractCallPresenter> extends AbstractScreen<Presenter> {
	/**
	 * These dialog ids are consecutive integers handled by createDialog here; any other id falls
	 * through to the superclass, so they must not collide with ids it handles.
	 */
	protected static final int DIALOG_REMIND_PROMPT = 13631489;
	protected static final int DIALOG_COLLAB_VIDEO_SETTINGS = DIALOG_REMIND_PROMPT + 1;
	protected static final int DIALOG_MAX_NUM_OF_CALLS_REACHED = DIALOG_COLLAB_VIDEO_SETTINGS + 1;

	/**
	 * Bundle key read in onNewMessage from messages sent by CALL_COORDINATOR_PHONE; an absent key
	 * reads as false.
	 */
	public static final String SCREEN_SHARE_ZOOM_ACTIVE = "SCREEN_SHARE_ZOOM_ACTIVE";

	/**
	 * Both surfaces stay null until the matching setup method finds a surface on the presenter, so
	 * every use checks for null first.
	 */
	private VideoRenderGLES20 mLocalVideoSurface;
	private VideoRenderGLES20 mRemoteVideoSurface;
	

	/**
	 * Dispatches presenter events to UI actions; event types not listed here are ignored.
	 */
	@Override
	public void onPresenterEvent(PresenterEvent aEvent) {

		if (aEvent.getType() == AbstractCallPresenter.Events.SHOW_TOAST) {

			toastLong(String.valueOf(aEvent.getData()));

		} else if (aEvent.getType() == AbstractCallPresenter.Events.CALL_RECORD_PERMISSION_MISSING) {

			toastLong(R.string.tAudioRecordPermissionMissingText);

		} else if (aEvent.getType() == AbstractCallPresenter.Events.OVERLAPPING_OUTGOING_CALL || aEvent.getType() == AbstractCallPresenter.Events.CALL_ENDED) {

			// DIALOG_SCREEN_FOR_RESULT is dismissed on overlapping outgoing call, call end, call accept and
			// a quick-response result.
			dismissDialog(DIALOG_SCREEN_FOR_RESULT);

		} else if (aEvent.getType() == AbstractCallPresenter.Events.CALL_ACCEPTED) {

			dismissDialog(DIALOG_REMIND_PROMPT);
			dismissDialog(DIALOG_SCREEN_FOR_RESULT);

		} else if (aEvent.getType() == AbstractCallPresenter.Events.VIEW_PROPERTIES_UPDATED) {

			// The event data is cast to a list of view ids; repeated ids are applied only once by
			// the list overload.
			applyViewProperties((List<Integer>) aEvent.getData());

		} else if (aEvent.getType() == AbstractCallPresenter.Events.DEVICE_ORIENTATION_CHANGED) {

			setRemoteVideoOrientation();

		}else if(aEvent.getType() == AbstractCallPresenter.Events.SHOW_MAX_CALLS_REACHED_DIALOG){
			showDialog(DIALOG_MAX_NUM_OF_CALLS_REACHED );
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Hands the presenter a snapshot of the injected views, which becomes the state it later
		// edits and the screen re-applies.
		getPresenter().initializeViewProperties(getInitialViewProperties());
	}

	/**
	 * Builds one ViewProperties per injected view, in injection order; with no injected views the
	 * list is empty. Subclasses can override it to seed a different set.
	 */
	protected List<ViewProperties> getInitialViewProperties() {
		List<ViewProperties> viewProperties = new ArrayList<>();
		List<View> views = getInjectedViews();
		for (View v : views) {
			viewProperties.add(new ViewProperties(v));
		}
		return viewProperties;
	}

	@Override
	public void onStart(Bundle savedInstanceState) {
		super.onStart(savedInstanceState);

		// Re-applies stored state to all injected views before subscribing, so a restarted screen
		// shows the presenter's current state even if no event arrives, and later events land on
		// views that are already in step.
		applyViewProperties(getInjectedViewIds());

		getPresenter().subscribe(this);
	}

	@Override
	protected void onRecolorComplete() {
		super.onRecolorComplete();

		final List<View> views = getInjectedViews();
		for(int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			if(view instanceof ImageView) {
				ImageView im = (ImageView)view;
				getPresenter().getViewProperties(im.getId()).setImageInstance(im.getDrawable());
				applyViewProperties(im.getId());
			}else if(view instanceof TextView) {
				TextView tv = (TextView) view;
				getPresenter().getViewProperties(tv.getId()).setTextColor(tv.getCurrentTextColor());
				applyViewProperties(tv.getId());
			}
		}
	}

	@Override
	public void onClick(View view) {

		super.onClick(view);

		switch (view.getId()) {

			case R.id.button_hold:
				// The hold button's look is flipped locally before the presenter toggles hold, and
				// only when the view is a TwoStateImageView.
				if (view instanceof TwoStateImageView) {
					TwoStateImageView holdBtn = (TwoStateImageView) view;
					holdBtn.setActive(!holdBtn.isActive());
				}
				getPresenter().toggleHold();
				break;
			case R.id.button_mute_vccs_container:
			case R.id.button_video_mute_vccs_container:
				getPresenter().changeVccsMuteState();
				break;
			case R.id.button_mute:
			case R.id.button_video_mute:
				getPresenter().toggleMute();
				break;
			case R.id.call_screen_send_video_toggle:
				getPresenter().toggleSendVideo();
				break;
			case R.id.call_screen_camera_front_back:
				getPresenter().swapCamera();
				break;
			case R.id.call_screen_hangup:
			case R.id.video_screen_hangup:
				// The presenter decides whether only the active call or the whole call is hung up.
				// The task is finished and removed only when that hang-up reports true.
				boolean result = getPresenter().shouldHangupActiveCall()
					? getPresenter().hangupActiveCall()
					: getPresenter().hangup();
				if (result) {
					getActivity().finishAndRemoveTask();
				}
				break;
			case R.id.call_screen_swap:
				getPresenter().swapCalls();
				break;
			case R.id.merge_call_button:
				getPresenter().mergeCalls();
				break;
			case R.id.split_call_button:
				getPresenter().splitCalls();
				break;
			case R.id.call_screen_contact_button:
				Bundle data = getPresenter().getCallContactBundle();

				// Without a contact bundle nothing is opened; CrashInDebug records the unexpected
				// tap instead.
				if(data != null)
					Orion.get().showActivity(getActivity(), EPhoneActivityList.MAIN, "INTENT_ACTION_SHOW_CONTACT", data, false);
				else
					CrashInDebug.with(getName(), "Clicked on 'view contact' button, but no contact available..");
				break;
			case R.id.call_screen_push_to_cell:
				getPresenter().dispositionPushToMobile();
				break;
			case R.id.call_screen_voice_mail:
				getPresenter().dispositionSendToVoicemail();
				break;
			case R.id.add_call_button:
				getCoordinator().flow().goTo(ECallScreenList.ADD_CALL);
				break;
			case R.id.output_button:
				// With more than two output devices a picker is shown; otherwise speaker is simply
				// toggled. For example, earpiece and speaker (2) toggle, while earpiece, speaker
				// and bluetooth (3) open the popup.
				if (getPresenter().countOutputDevices() > 2) {
					showAudioOutputPopup(view);
				} else {
					getPresenter().toggleSpeaker();
				}
				break;
			case R.id.padlock_button:
				getPresenter().sendCustomPresetDtmf();
				break;
			case R.id.menu_button:
				// When the presenter asks for it, the menu button becomes a transfer action:
				// attended transfer if possible, otherwise the blind-transfer screen.
				if (getPresenter().shouldReplaceMoreOptionsWithTransfer()) {
					if (getPresenter().canTransferAttended()) {
						getPresenter().attendedTransfer();
					} else {
						getCoordinator().flow().goTo(ECallScreenList.TRANSFER_CALL);
					}
				} else {
					showCallOptionsPopup(view);
				}

				break;
			case R.id.video_screen_tap_to_send_video:
				getPresenter().toggleSendVideo();
				break;
		}
	}

	/**
	 * All four conditions must hold, and they are checked left to right with short-circuit, so
	 * presenter checks run only on devices that have the picture-in-picture system feature.
	 */
	public boolean canEnterPipMode() {
		return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
			&& getPresenter().isPipFeatureEnabled()
			&& getPresenter().isPipPermissionGranted()
			&& getPresenter().isActiveRemoteVideo();
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		// The API 26 check guards PictureInPictureParams, which exists only from Android O.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canEnterPipMode()) {
			enterPipMode();
		}
	}

	protected void enterPipMode() {
		// Already being in picture-in-picture makes this a no-op.
		if (AndroidUtils.isInPictureInPictureMode(getActivity()))
			return;
		PictureInPictureParams.Builder pictureInPictureBuilder = new PictureInPictureParams.Builder();
		// Rational(2, 3) asks for a 2:3 width-to-height window, which is taller than it is wide.
		final Rational rational = new Rational(2, 3);
		pictureInPictureBuilder.setAspectRatio(rational);
		// The boolean result of enterPictureInPictureMode is only logged. Any exception it throws
		// is caught and logged, so leaving the app does not propagate it.
		try {
			Log.d(TAG, "PIP mode entered: " + getActivity().enterPictureInPictureMode(pictureInPictureBuilder.build()));
		} catch (Exception e) {
			Log.fail(TAG, "Fail to enterPipMode: " + e);
		}
	}


	/**
	 * Inflates the full output menu and removes each entry the presenter does not report as
	 * supported. The active device's item is looked up after this removal, so the active device
	 * must be in the supported set.
	 */
	private void showAudioOutputPopup(View anchorView) {

		PopupMenu popup = new PopupMenu(getActivity(), anchorView);
		popup.inflate(R.menu.audio_output_picker);

		Menu menu = popup.getMenu();
		EnumSet<EAudioOutput> outputDevices = getPresenter().getSupportedOutputDevices();

		for(EAudioOutput audioOutput : EAudioOutput.values()) {
			if (!outputDevices.contains(audioOutput)) {
				menu.removeItem(audioOutput.getMenuId());
			}
		}

		menu.findItem(getPresenter().getActiveOutputDevice().getMenuId()).setChecked(true);

		// Maps the picked menu item back to an EPhoneAudioOutput; the lambda returns Unit because
		// the extension is a Kotlin function.
		PopupMenuExtensionsKt.onMenuItemClickWithCatch(popup, item -> {

			switch (item.getItemId()) {
				case R.id.audio_output_earpiece:
					getPresenter().setOutputDevice(EPhoneAudioOutput.eHandsetEarpiece);
					break;
				case R.id.audio_output_speaker:
					getPresenter().setOutputDevice(EPhoneAudioOutput.eSpeakerPhone);
					break;
				case R.id.audio_output_headset:
					getPresenter().setOutputDevice(EPhoneAudioOutput.eWiredHeadset);
					break;
				case R.id.audio_output_bluetooth:
					getPresenter().setOutputDevice(EPhoneAudioOutput.eBluetooth);
					break;
			}
			return Unit.INSTANCE;
		});

		showPopupMenu(popup);
	}

	/**
	 * Builds the call-options menu by subtraction: the full menu is inflated, and every item whose
	 * conditions fail is removed.
	 */
	private void showCallOptionsPopup(View anchorView) {

		final PopupMenu popup = new PopupMenu(getActivity(), anchorView);
		popup.inflate(R.menu.call_options);

		Menu menu = popup.getMenu();

		boolean isRecordingPossible = getPresenter().isRecordingPossible();
		boolean isTablet = AndroidUtils.Screen.isTablet(getActivity());

		// Recording items never appear on tablets. Start and stop are removed independently, so at
		// most the one matching the current recording state remains.
		if (!isRecordingPossible || !getPresenter().canStartRecording() || isTablet) {
			menu.removeItem(R.id.call_option_recording_on);
		}
		if (!isRecordingPossible || !getPresenter().canStopRecording() || isTablet) {
			menu.removeItem(R.id.call_option_recording_off);
		}

		if (!getPresenter().canShowStats()) {
			menu.removeItem(R.id.call_option_call_stats);
		}
		// A disabled transfer removes blind transfer, attended transfer and park together,
		// whatever their own capability checks return.
		if (getPresenter().isTransferDisabled() || !getPresenter().canTransferBlind()) {
			menu.removeItem(R.id.call_option_transfer_blind);
		}
		if (getPresenter().isTransferDisabled() || !getPresenter().canTransferAttended()) {
			menu.removeItem(R.id.call_option_transfer_attended);
		}
		if (getPresenter().isTransferDisabled() || !getPresenter().canPark()) {
			menu.removeItem(R.id.call_option_park);
		}
		if(!getPresenter().isStarCodesEnabled())
			menu.removeItem(R.id.call_option_star_codes);

		// Only on tablets does a disabled send-video toggle hide both add-video and remove-video;
		// on phones this flag is always false.
		boolean sendingVideoStateChangeDiabled = isTablet && !getPresenter().getViewProperties(R.id.call_screen_send_video_toggle).isEnabled();

		if(!getPresenter().canStartVideo() || sendingVideoStateChangeDiabled) {
			menu.removeItem(R.id.call_option_add_video);
		}
		if(!getPresenter().canStopVideo() || sendingVideoStateChangeDiabled) {
			menu.removeItem(R.id.call_option_remove_video);
		}

		// For a collab moderator, one item of each pair is removed, so only the action that
		// changes the current state stays. For example, with chime on only "chime disable" is
		// left.
		if (getPresenter().isCollabCall() && getPresenter().isCurrentUserModerator()) {
			if (getPresenter().getChimeStatus()) {
				menu.removeItem(R.id.call_option_chime_enable);
			} else {
				menu.removeItem(R.id.call_option_chime_disable);
			}
			if(getPresenter().isConferenceLocked()){
				menu.removeItem(R.id.call_option_lock_conference);
			}else{
				menu.removeItem(R.id.call_option_unlock_conference);
			}
			if(getPresenter().hasAssignedVideoFloor()){
				menu.removeItem(R.id.call_option_assign_video_floor_to_me);
			}else{
				menu.removeItem(R.id.call_option_remove_floor);
			}
		} else {
			menu.removeItem(R.id.call_option_chime_disable);
			menu.removeItem(R.id.call_option_chime_enable);
			menu.removeItem(R.id.call_option_lock_conference);
			menu.removeItem(R.id.call_option_unlock_conference);
			menu.removeItem(R.id.call_option_copy_vccs_link);
			menu.removeItem(R.id.call_option_assign_video_floor_to_me);
			menu.removeItem(R.id.call_option_remove_floor);
			menu.removeItem(R.id.call_option_video_settings);
			menu.removeItem(R.id.collab_toolbar_network_recording_on);
			menu.removeItem(R.id.collab_toolbar_network_recording_off);
		}
		// The network-recording items are not in this list, so a phone moderator still sees them.
		if(! isTablet) { // collab moderator options are only offered on tablets
			menu.removeItem(R.id.call_option_chime_disable);
			menu.removeItem(R.id.call_option_chime_enable);
			menu.removeItem(R.id.call_option_lock_conference);
			menu.removeItem(R.id.call_option_unlock_conference);
			menu.removeItem(R.id.call_option_copy_vccs_link);
			menu.removeItem(R.id.call_option_assign_video_floor_to_me);
			menu.removeItem(R.id.call_option_remove_floor);
			menu.removeItem(R.id.call_option_video_settings);
		}

		// Each collab toggle changes the state and then asks the presenter to refresh both items
		// of its pair. The collab_toolbar recording ids share the same start and stop handling as
		// the menu items.
		PopupMenuExtensionsKt.onMenuItemClickWithCatch(popup, item -> {

			switch (item.getItemId()) {

				case R.id.call_option_chime_disable:
					getPresenter().setChime(false);
					getPresenter().requestViewPropertiesUpdate(R.id.call_option_chime_disable, R.id.call_option_chime_enable);
					break;
				case R.id.call_option_chime_enable:
					getPresenter().setChime(true);
					getPresenter().requestViewPropertiesUpdate(R.id.call_option_chime_disable, R.id.call_option_chime_enable);
					break;
				case R.id.call_option_lock_conference:
					getPresenter().setLockConference(true);
					getPresenter().requestViewPropertiesUpdate(R.id.call_option_lock_conference, R.id.call_option_unlock_conference);
					break;
				case R.id.call_option_unlock_conference:
					getPresenter().setLockConference(false);
					getPresenter().requestViewPropertiesUpdate(R.id.call_option_lock_conference, R.id.call_option_unlock_conference);
					break;
				case R.id.call_option_assign_video_floor_to_me:
					getPresenter().assignVideoFloorToMe(true);
					getPresenter().requestViewPropertiesUpdate(R.id.call_option_remove_floor, R.id.call_option_assign_video_floor_to_me);
					break;
				case R.id.call_option_remove_floor:
					getPresenter().assignVideoFloorToMe(false);
					getPresenter().requestViewPropertiesUpdate(R.id.call_option_remove_floor, R.id.call_option_assign_video_floor_to_me);
					break;
				case R.id.collab_toolbar_recording_on:
				case R.id.call_option_recording_on:
					getPresenter().startRecording();
					break;
				case R.id.collab_toolbar_recording_off:
				case R.id.call_option_recording_off:
					getPresenter().stopRecording();
					break;
				case R.id.call_option_call_stats:
					getCoordinator().flow().goTo(ECallScreenList.CALL_STATS);
					break;
				case R.id.call_option_transfer_blind:
					getCoordinator().flow().goTo(ECallScreenList.TRANSFER_CALL);
					break;
				case R.id.call_option_transfer_attended:
					getPresenter().attendedTransfer();
					break;
				case R.id.call_option_park:
					getPresenter().parkCall();
					break;
				case R.id.call_option_add_video:
					getPresenter().startVideo();
					break;
				case R.id.call_option_remove_video:
					getPresenter().stopVideo();
					break;
				case R.id.call_option_video_settings:
					showDialog(DIALOG_COLLAB_VIDEO_SETTINGS);
					break;
				case R.id.collab_toolbar_network_recording_on:
					getPresenter().setNetworkRecording(true);
					break;
				case R.id.collab_toolbar_network_recording_off:
					getPresenter().setNetworkRecording(false);
					break;

				case R.id.call_option_star_codes:
					// The star-code picker opens as a dialog for a result; the choice comes back
					// through onNewMessage with the STAR_CODES sender.
					showScreenForResult(EScreenList.STAR_CODES);
					break;
			}
			return Unit.INSTANCE;
		});

		showPopupMenu(popup);
	}

	@Override
	public void onStop(boolean appClosing) {
		// Mirrors onStart: the presenter stops delivering events before the base class stops the
		// screen.
		getPresenter().unsubscribe();
		super.onStop(appClosing);
	}

	@Override
	public void onDestroy(boolean appClosing) {
		// The presenter may outlive this screen; it is destroyed only when it says it can be.
		if(getPresenter().canDestroyPresenter()){
			destroyPresenter();
		}
		super.onDestroy(appClosing);
	}

	private void applyViewProperties(List<Integer> aIds) {

		// distinct drops repeated ids, and blockingForEach runs synchronously on the calling
		// thread. For example, [5, 7, 5] applies 5 and then 7.
		Observable.fromIterable(aIds).distinct().blockingForEach(this::applyViewProperties);
	}

	protected void applyViewProperties(int aId) {

		// An id with no view in the current layout is skipped, while its properties stay stored in
		// the presenter.
		View v = getView(aId);
		if (v != null) {
			getPresenter().getViewProperties(aId).apply(v);
		}
	}

	protected Bundle getInCallChatInfo() {
		Bundle chatInfoBundle = getPresenter().getInCallChatBundle();
		// Callers always receive a bundle, which is empty when the presenter has no chat info.
		if(chatInfoBundle == null) chatInfoBundle = new Bundle();
		return chatInfoBundle;
	}

	@Override
	protected Dialog createDialog(int aDialogId, Bundle data) {

		switch (aDialogId) {

			// Not cancelable, so one of the two buttons must be chosen. Both finish the decline
			// with the same data; "yes" schedules the reminder first.
			case DIALOG_REMIND_PROMPT:
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.tCallReminder)
						.setMessage(R.string.tCallReminderPrompt)
						.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
							getPresenter().scheduleCallReminder();
							finishDeclineAction(data);
							toastLong(R.string.tCallReminderConfirmation);
						})
						.setNegativeButton(android.R.string.no, (dialogInterface, i) -> {
							finishDeclineAction(data);
						})
						.setCancelable(false)
						.create();

			case DIALOG_COLLAB_VIDEO_SETTINGS:
				return ScreenHolderDialog.builder(getActivity())
						.screen(ECallScreenList.COLLAB_VIDEO_SETTINGS)
						.bottomSheet()
						.build();
			case DIALOG_MAX_NUM_OF_CALLS_REACHED:
				// The empty listener means the OK button only closes the dialog.
				return new AlertDialog.Builder(getActivity())
						.setMessage(R.string.msgTooManyCalls)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						}) // dismiss dialog
						.create();
			default:
				return super.createDialog(aDialogId, data);
		}
	}

	@Override
	public void onNewMessage(Bundle data, IScreenEnum sender) {
		super.onNewMessage(data, sender);

		// A quick-response result closes the picker and declines with the returned bundle, which
		// finishDeclineAction sends as the decline message.
		if (sender == ECallScreenList.QUICK_RESPONSES) {
			dismissDialog(DIALOG_SCREEN_FOR_RESULT);
			decline(data);
		}

		if (sender == ECallScreenList.GENBAND_CALL_COORDINATOR_TABLET) {
			// On the tablet coordinator, a local-preview key refreshes the local container and
			// preview. A remote-video or screen-share key refreshes both remote and screen-share
			// pairs. Failing both, the fullscreen flag sets the page indicator, where INVISIBLE
			// keeps its layout space.
			if (data.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_LOCAL.getKey())) {
				getPresenter().requestViewPropertiesUpdate(AbstractCallPresenter.MediaPreview.VIDEO_LOCAL.previewContainerId, AbstractCallPresenter.MediaPreview.VIDEO_LOCAL.mediaPreviewId);
			}
			boolean remoteVideoPreview = data.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.getKey());
			boolean screenSharePreview = data.containsKey(AbstractCallPresenter.MediaPreview.SCREENSHARE.getKey());
			if (remoteVideoPreview || screenSharePreview) {
				getPresenter().requestViewPropertiesUpdate(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.previewContainerId, AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.mediaPreviewId);
				getPresenter().requestViewPropertiesUpdate(AbstractCallPresenter.MediaPreview.SCREENSHARE.previewContainerId, AbstractCallPresenter.MediaPreview.SCREENSHARE.mediaPreviewId);
			} else if (data.containsKey("KEY_MESSAGE_FULLSCREEN_MODE")) {
				int visibility = data.getBoolean("KEY_MESSAGE_FULLSCREEN_MODE") ? View.VISIBLE : View.INVISIBLE;
				getPresenter().getViewProperties(R.id.call_screen_page_indicator).setVisibility(visibility);
				applyViewProperties(R.id.call_screen_page_indicator);
			}
		}

		if(sender == ECallScreenList.CALL_COORDINATOR_PHONE){
			// An absent key makes getBoolean return false, which turns zoom off.
			boolean isScreenShareZoomActive = data.getBoolean(SCREEN_SHARE_ZOOM_ACTIVE);
			getPresenter().setScreenshareZoomActive(isScreenShareZoomActive);
			getPresenter().updateCollabScreenShareZoomProperties();
		}
		if(sender == EScreenList.STAR_CODES) {
			String starCode = data.getString("RESULT_SELECTED_STAR_CODE");
			// getBoolean returns false when the key is absent, so a result without the flag counts
			// as not DTMF.
			Boolean isDtmf = data.getBoolean("RESULT_SELECTED_IS_DTMF");
			getPresenter().callStarCode(starCode,isDtmf);
		}
	}

	@Override
	protected ScreenHolderDialog createDialogForResult(IScreenEnum aScreen, Bundle aData) {
		// Only the star-codes screen gets a custom holder with no title and the caller's bundle;
		// every other screen uses the superclass dialog.
		if(aScreen == EScreenList.STAR_CODES) {
			return ScreenHolderDialog.builder(getActivity())
					.screen(EScreenList.STAR_CODES)
					.style(0)
					.showTitle(false)
					.bundle(aData)
					.build();
		}

		return super.createDialogForResult(aScreen, aData);
	}

	protected void startCallDecline(View button) {
		// The tapped button is hidden through the presenter's properties, not just on the view, so
		// the hidden state survives a restart.
		getPresenter().getViewProperties(button.getId()).setVisibility(View.GONE);
		applyViewProperties(button.getId());

		// A null bundle means no decline message is sent.
		decline(null);
	}

	protected void startCallAnswer(View button) {
		getPresenter().getViewProperties(button.getId()).setVisibility(View.GONE);
		applyViewProperties(button.getId());

		getPresenter().answer();
	}

	protected void startCallDeclineWithMessage() {
		final Bundle chatInfoBundle = new Bundle(1);
		// The chat info is nested as a bundle under "CHAT_INFO"; the picked response returns
		// through onNewMessage from QUICK_RESPONSES.
		chatInfoBundle.putParcelable("CHAT_INFO", getInCallChatInfo());
		showScreenForResult(ECallScreenList.QUICK_RESPONSES, 8, chatInfoBundle);
		QuickRensponseActive.INSTANCE.notifyClicked();
		BIAnalytics.get().reportUIClick("quick-responses-call-declined");
	}

	private void decline(Bundle data) {
		// Either asks whether to set a reminder, whose buttons then finish the decline, or
		// finishes it at once.
		if(getPresenter().shouldShowDeclineReminder()) {
			showDialog(DIALOG_REMIND_PROMPT, data);
		} else {
			finishDeclineAction(data);
		}
	}

	private void finishDeclineAction(Bundle data){
		// The hang-up runs first. The decline message is sent whenever data is present, even if
		// the hang-up returned false, but the task is finished only on true.
		boolean isCallHungUp =getPresenter().hangup();
		if(data != null){
			getPresenter().sendDeclineMessage(data);
		}
		if(isCallHungUp){
			getActivity().finishAndRemoveTask();
		}
	}



	/**
	 * Both getters return null until the matching setup method has found a surface.
	 */
	protected VideoRenderGLES20 getLocalVideoSurface() { return mLocalVideoSurface; }
	protected VideoRenderGLES20 getRemoteVideoSurface() { return mRemoteVideoSurface; }

	/**
	 * Rendering rotation is always fixed at 0. The device-orientation event re-applies this only
	 * to the remote surface.
	 */
	private void setLocalVideoOrientation() {
		if (mLocalVideoSurface != null) {
			mLocalVideoSurface.setRenderingRotation(0);
		}
	}

	protected void setRemoteVideoOrientation() {
		if (mRemoteVideoSurface != null) {
			mRemoteVideoSurface.setRenderingRotation(0);
		}
	}

	protected void setupLocalVideoSurface() {
		// Returns early once a local surface is held, except on API 25 (N_MR1), where the setup
		// always runs again.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1 && mLocalVideoSurface != null) return;
		SurfaceView localVideoView = getPresenter().getLocalVideoSurface();
		if (localVideoView != null) {
			// A view can have only one parent, so the surface is detached first; addView would
			// otherwise throw IllegalStateException.
			if (localVideoView.getParent() != null) {
				((ViewGroup) localVideoView.getParent()).removeView(localVideoView);
			}
			mLocalVideoSurface = (VideoRenderGLES20) localVideoView;
			mLocalVideoSurface.setRenderingMode(EVideoRenderingMode.CenterInside.ordinal());
			// Color value 0 is fully transparent.
			mLocalVideoSurface.setBackgroundColor(0);
			setLocalVideoOrientation();

			ViewGroup localVideoContainer = getLocalVideoContainer();
			if (localVideoContainer != null) {
				// The container is cleared, then the surface is added and, if present, the
				// tap-to-send view after it, so that view sits above the surface in child order.
				localVideoContainer.removeAllViews();
				localVideoContainer.addView(mLocalVideoSurface);
				// Every API level except 26 puts the local surface on top of the window; API 26
				// uses the media-overlay layer instead.
				if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
					localVideoView.setZOrderOnTop(true);
				} else {
					localVideoView.setZOrderMediaOverlay(true);
				}

				View tapToSendView = getTapToSendView();

				if (tapToSendView != null) {
					localVideoContainer.addView(tapToSendView);
				}
				localVideoContainer.bringToFront();
				localVideoView.bringToFront();
			}

		}
	}

	/**
	 * There is no early return here, so each call takes the presenter's current remote surface and
	 * replaces the field.
	 */
	protected void setupRemoteVideoSurface() {
		SurfaceView remoteVideoView = getPresenter().getRemoteVideoSurface();
		if (remoteVideoView != null) {
			mRemoteVideoSurface = (VideoRenderGLES20) remoteVideoView;
			mRemoteVideoSurface.setRenderingMode(EVideoRenderingMode.CenterInside.ordinal());
			// The background is opaque light grey.
			mRemoteVideoSurface.setBackgroundColor(Color.argb(255, 209, 209, 209));
			setRemoteVideoOrientation();
			if (mRemoteVideoSurface.getParent() != null) {
				((ViewGroup) mRemoteVideoSurface.getParent()).removeView(mRemoteVideoSurface);
			}
			ViewGroup videoContainer = getRemoteVideoContainer();
			if (videoContainer != null) {
				videoContainer.removeAllViews();
				videoContainer.addView(mRemoteVideoSurface);
				// The media-overlay layer is set on every API level except 26.
				if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
					remoteVideoView.setZOrderMediaOverlay(true);
				}
			}

			// After the remote surface is inserted, the local container and surface are raised
			// again so the self-view stays above the remote video.
			ViewGroup localVideoContainer = getLocalVideoContainer();
			if (localVideoContainer != null) {
				localVideoContainer.bringToFront();
				if (mLocalVideoSurface != null) {
					mLocalVideoSurface.bringToFront();
				}
			}
		}
	}

	/**
	 * Sets up a WebView for screen sharing. A plain WebViewClient keeps navigation inside the
	 * view. Initial scale 1, overview mode and a wide viewport together show the page zoomed out
	 * to fit its width. JavaScript and DOM storage are turned on.
	 */
	protected void setupScreenShare(WebView wv) {
		wv.setWebViewClient(new WebViewClient());
		wv.setInitialScale(1);
		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
	}

	/**
	 * Each of these three hooks returns null here; subclasses override them. A null container
	 * makes the video setup skip its placement steps, and a null tap-to-send view is simply not
	 * added.
	 */
	protected @Nullable ViewGroup getLocalVideoContainer() {
		return null;
	}

	protected @Nullable ViewGroup getRemoteVideoContainer() {
		return null;
	}

	protected @Nullable View getTapToSendView() {
		return null;
	}

	@Override
	public String getTitle() {
		return "REPORT THIS BUG!";
	}

	/**
	 * Log tag used by the picture-in-picture messages.
	 */
	private static final String TAG = AbstractCallScreen.class.getSimpleName();


}
