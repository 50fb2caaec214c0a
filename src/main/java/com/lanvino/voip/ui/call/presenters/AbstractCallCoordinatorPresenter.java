/*
 * Call-screen presenter layer that ties call lifecycle, collaboration and coordinated events to
 * view updates and user notifications. Calls-API listening is registered in onCreate and removed
 * in onDestroy, while the coordinated-event listener and collaboration observer are attached in
 * onSubscribe and detached in onUnsubscribe, so those two only deliver while a view is subscribed.
 * When a call ends, handleCallEnd turns the call's SIP status, direction, remote party, duration
 * and account into a title and message. It fires a NOTIFICATION event only for outcomes other than
 * a plain end or cancel. Camera permission results are forwarded to the video controller, and the
 * affected video views are refreshed.
 */
package com.lanvino.voip.ui.call.presenters;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.callhead.CallHeadController;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.device.Device;
import com.lanvino.voip.R;
import static com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_CAMERA;

public abstract class AbstractCallCoordinatorPresenter extends AbstractCallPresenter implements CoordinatedEventListener {

	private final static String TAG = "AbstractCallCoordinatorPresenter";

	/**
	 * Presenter events specific to this layer, fired alongside the NOTIFICATION event inherited
	 * from AbstractCallPresenter.
	 */
	public enum Events implements IPresenterEventTypeEnum {
		PIN_REQUIRED_DIALOG, COLLAB_SUBSCRIBE_FAILED, COLLAB_CALL_ERROR
	}

	/**
	 * Screenshare zoom state: flipped by setScreenshareZoomActive and reset to false whenever a
	 * new screenshare starts.
	 */
	private boolean mScreenShareZoomActive = false;

	/**
	 * These accessors resolve the controllers from the shared service graph on every call instead
	 * of caching them in fields.
	 */
	private ISettingsReader<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	private IAccounts getAccounts() {
		return BriaGraph.INSTANCE.getAccounts();
	}

	private CallHeadController getCallHeads() {
		return BriaGraph.INSTANCE.getCallHeads();
	}

	private CollaborationController getCollaborationController() {
		return BriaGraph.INSTANCE.getCollaborationController();
	}

	private VideoController getVideoController() {
		return BriaGraph.INSTANCE.getVideoController();
	}

	private PhoneController getPhoneCtrl() {
		return BriaGraph.INSTANCE.getPhoneCtrl();
	}

	private Device getDevice() {
		return BriaGraph.INSTANCE.getDevice();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// When the collaboration overlay must stay up, the status is restored before any view
		// subscribes, choosing KICKED over LOCKED if the participant was removed.
		if (getCollaborationController().shouldKeepCollabOverlayScreen()) {
			mCollabCallStatus = getCollaborationController().isParticipantKicked() ? CollabCallStatus.KICKED : CollabCallStatus.LOCKED;
		}
		getCallsApi().addListener(mCallsApiListener);
	}

	@Override
	protected void onSubscribe() {
		super.onSubscribe();

		BriaGraph.INSTANCE.getCoordinatedEventAggregatorListenerSide().setCoordinatedEventListener(this);
		getCollaborationController().getObservable().attachWeakObserver(mCollabObserver);

		// The photo is refreshed on each subscribe so a re-attached view shows the current most
		// important call; with no call nothing is updated.
		CallInfo info = getMostImportantCall();
		if (info != null) {
			updatePhoto(info);
		}
	}

	@Override
	protected void onUnsubscribe() {
		super.onUnsubscribe();

		BriaGraph.INSTANCE.getCoordinatedEventAggregatorListenerSide().removeCoordinatedEventListener(this);
		getCollaborationController().getObservable().detachObserver(mCollabObserver);
	}

	@Override
	public void onDestroy() {
		// Removed before super.onDestroy so the listener added in onCreate is released while the
		// calls API is still reachable from this presenter.
		getCallsApi().removeListener(mCallsApiListener);
		super.onDestroy();
	}

	@Override
	public void onCoordinatedEvent(CoordinatedEventType id, Bundle b) {
		Log.d(TAG, "Received event " + id + ". Data: " + b);
		// Only COLLAB_PIN_REQUIRED is acted on; every other event type is logged and ignored.
		switch (id) {

		case COLLAB_PIN_REQUIRED:
			firePresenterEvent(Events.PIN_REQUIRED_DIALOG);
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array means the request was cancelled, so the video controller is not
		// told anything and no views refresh.
		if (grantResults.length == 0) {
			// Request was cancelled
			return;
		}
		// camera permission request for video
		if (requestCode == CP_PERMISSION_CAMERA) {
			// The four camera-dependent views are refreshed, then fireAllViewPropertiesUpdated
			// publishes them together.
			getVideoController().cameraPermissionResult(requestCode, permissions, grantResults);
			updateViewProperties(R.id.call_screen_send_video_toggle);
			updateViewProperties(R.id.video_screen_local_container);
			updateViewProperties(R.id.video_screen_tap_to_send_video);
			updateViewProperties(R.id.local_video_surface);
			fireAllViewPropertiesUpdated();
		}
	}

	@Override
	public void explanationDialogCancelled(int requestCode) {
		super.explanationDialogCancelled(requestCode);
		if (requestCode == CP_PERMISSION_CAMERA) {
			// A cancelled explanation dialog is reported as a single denied CAMERA grant, so the
			// video controller follows the same path as a real refusal.
			String[] permissions = {"android.permission.CAMERA"};
			int[] grantResults = {PackageManager.PERMISSION_DENIED};
			getVideoController().cameraPermissionResult(requestCode, permissions, grantResults);
			updateViewProperties(R.id.call_screen_send_video_toggle);
			updateViewProperties(R.id.video_screen_local_container);
			updateViewProperties(R.id.video_screen_tap_to_send_video);
			updateViewProperties(R.id.local_video_surface);
			fireAllViewPropertiesUpdated();
		}
	}

	/**
	 * Returns true only when the active call is still ringing in, i.e. state INCOMING; otherwise
	 * nothing is silenced and false is returned.
	 */
	public boolean silenceRingtone() {
		CallInfo info = getActiveCall();
		if (info != null && info.getState() == CallInfo.ECallState.INCOMING) {
			getCallsApi().silenceRingtone();
			return true;
		} else {
			return false;
		}
	}

	public boolean shouldUseIncomingWakeLock() {
		return getDevice().getModel() == Device.EModel.Mc40n0;
	}

	/**
	 * Asks the calls API directly, so any call in any state keeps the screen unlocked.
	 */
	public boolean shouldUnlockScreen() {
		return getCallsApi().getMostImportantCall() != null;
	}

	public void setCallHeadsVisible(boolean visible) {
		if (visible) {
			getCallHeads().showCallHeads();
		} else {
			getCallHeads().hideCallHeads();
		}
	}

	/**
	 * Prefers the ringing incoming call's avatar; falls back to the active call when nothing is
	 * incoming.
	 */
	public Drawable getLatestCallAvatar(Activity activity) {
		if (getIncomingCall() != null) {
			return getIncomingCallAvatar(activity);
		} else {
			return getActiveCallAvatar(activity);
		}
	}

	public Drawable getIncomingCallAvatar(Activity activity) {
		return super.getCallAvatar(activity, getIncomingCall());
	}

	public Drawable getActiveCallAvatar(Activity activity) {
		return super.getCallAvatar(activity, getActiveCall());
	}

	@Override
	public void onCallEnded(CallInfo info, boolean incomingMissed) {
		// The end-of-call notification is built before the superclass handles the ended call.
		handleCallEnd(info);
		super.onCallEnded(info, incomingMissed);
	}

	/**
	 * Each SIP status branch sets the title and flags; dialogCancelled hides the generic failure
	 * text unless branded SIP errors are on, and suppressLog skips the notification entirely.
	 */
	private void handleCallEnd(CallInfo info) {
		int sipCode = info.getStatusCode();
		String sipStatus = info.getStatusText();

		boolean dialogCancelled = false, brandedCallFailed = false, suppressLog = false;
		String title = getString(R.string.tPhoneTabCallEnded);
		String reason = "";
		String message = "";

		// call direction: 1 = incoming, 0 = outgoing
		if (sipCode == EStandardSipStatus.SC_GONE.getCode()) { // Transfer success
			title = getString(R.string.tPhoneTabTransferComplete);
			dialogCancelled = true;
		} else if (sipCode == EStandardSipStatus.SC_BUSY_HERE.getCode() && info.getDirection() == 1) {
			if (info.isCanceled()) {
				dialogCancelled = true;
				suppressLog = info.isSuppressedLog();
				title = getString(R.string.tPhoneTabCallCancelled);
			}
		} else if (sipCode == EStandardSipStatus.SC_REQUEST_TERMINATED.getCode()) {
			if (info.getDirection() == 1) { // Caught unanswered call
				suppressLog = info.isSuppressedLog();
				title = getString(R.string.tPhoneTabMissedCall);
				dialogCancelled = true;
			} else {
				title = getString(R.string.tPhoneTabCallCancelled);
				// With this feature flag on, a cancelled outgoing call is titled Call ended, which
				// later stops any notification.
				if (getSettings().getBool(ESetting.FeatureGenband))
					title = getString(R.string.tPhoneTabCallEnded);
				dialogCancelled = true;
			}
		} else if (sipCode == EStandardSipStatus.SC_BUSY_EVERYWHERE.getCode()) {
			// incoming: only display this as a VM disposition
			if (info.getDirection() == 1) {
				dialogCancelled = true;
				if (info.isDispositionVM())
					title = getString(R.string.tPhoneTabIncoming) + " " + getString(R.string.tPhoneTabCallDisposition);
			} else {
				if (info.getDirection() == 0)
					title = getString(R.string.tPhoneTabCallFailed);
			}
		} else if (sipCode == EStandardSipStatus.SC_DECLINE.getCode()) {
			// Incoming declines get an Incoming prefix before Call failed; outgoing ones are
			// titled Call failed alone.
			if (info.getDirection() == 1) {
				dialogCancelled = true;
				title = getString(R.string.tPhoneTabIncoming) + " ";
			} else {
				title = "";
			}
			title += getString(R.string.tPhoneTabCallFailed);
		} else if (sipCode != EStandardSipStatus.SC_OK.getCode()) {
			// Only incoming calls count as redirected, so an outgoing 302 still falls through to
			// the failure handling.
			boolean redirected = info.getDirection() == 1 && info.isRedirected();

			// ignore 302 redirects of incoming calls
			if (sipCode == EStandardSipStatus.SC_MOVED_TEMPORARILY.getCode() && redirected)
				return;

			// A status code of 0 keeps the Call ended title, so unless another branch changed it
			// no notification is shown.
			if (sipCode != 0) {
				title = getString(R.string.tPhoneTabCallFailed);
			}

			// Without SIP status text, a lost data connection becomes the message, e.g. a code 408
			// gives "408 - " plus the connection-lost text; the generic reason is then skipped.
			if (sipStatus == null || sipStatus.equals("")) {
				if (getPhoneCtrl().isNetworkConnectivityFailure()) {
					message = sipCode + " - " + getString(R.string.sbDataConnectionLost) + "\n";
					brandedCallFailed = true;
				}
			}
		}

		boolean featureBrandedSipErrors = getSettings().getBool(ESetting.FeatureBrandedSipErrors);
		if (!brandedCallFailed) {
			// The generic reason is added for any non-200 code unless the dialog was cancelled
			// with branded errors off; e.g. an incoming 487 adds nothing, an outgoing 486 adds the
			// busy text.
			if (!(sipCode == EStandardSipStatus.SC_OK.getCode() || (dialogCancelled && !featureBrandedSipErrors))) {
				String failureReason = BriaSipError.getUserMsg(getContext(), featureBrandedSipErrors, sipCode, sipStatus);
				// When the feature flag is on, a reason still starting with the untranslated
				// tSipErr_ key prefix is dropped rather than shown.
				if (!failureReason.startsWith("tSipErr_") || !getSettings().getBool(ESetting.FeatureGenband)) {
					message += failureReason + "\n";
				}
			}
		}

		// The display name also becomes reason, which later decides whether the user part follows
		// a newline or two spaces on the same line.
		if (!info.getRemoteDisplayName().isEmpty()) {
			reason = info.getRemoteDisplayName();
			message += "\n" + reason;
		}
		if (!info.getRemoteUser().isEmpty()) {
			String remoteUser = info.getRemoteUser();
			// For the first brand check, numeric users are reformatted and others shown as is; for
			// the second, users are shown raw. Otherwise users are formatted unless they match the
			// call grabber URI, in which case they are omitted.
			if (Utils.Brands.isBrand(getContext(), "Metaswitch")) {
				if (Validator.isNumeric(remoteUser)) {
					remoteUser = Validator.getMetaswitchFormattedNumber(remoteUser);
					message += (reason.isEmpty() ? "\n" : "  ") + remoteUser;
				} else {
					message += (reason.isEmpty() ? "\n" : "  ") + remoteUser;
				}
			} else if (Utils.Brands.isBrand(getContext(), "Phytter")) {
				message += (reason.isEmpty() ? "\n" : "  ") + remoteUser;
			} else if (!isCallGrabber(remoteUser)) {
				remoteUser = BriaGraph.INSTANCE.getPhoneNumberUtils().getFormattedNumber(remoteUser, true);
				message += (reason.isEmpty() ? "\n" : "  ") + remoteUser;
			}
		}

		String duration = info.getCallTimeStr();
		// Duration is appended only for codes strictly between SC_PROGRESS and
		// SC_MULTIPLE_CHOICES; with standard SIP codes a 200 OK qualifies and a 486 does not.
		if (sipCode > EStandardSipStatus.SC_PROGRESS.getCode() && sipCode < EStandardSipStatus.SC_MULTIPLE_CHOICES.getCode()) {
			message += getString(R.string.tPhoneTabDuration) + " " + duration;
		}

		Account acc = getAccounts().getAccount(info.getAccountId());
		if (acc != null) {
			message += "\n" + getString(R.string.tAccount) + ": " + acc.getStr(EAccountSetting.AccountName);
		}

		if (!suppressLog) {
			boolean genband = getSettings().getBool(ESetting.FeatureGenband);
			// call grab
			boolean isGrabATC = false;
			// With the feature flag on, call grab needs a registered account with grab enabled;
			// otherwise the global GrabCallEnabled setting decides.
			boolean callGrabEnabled = genband ? (acc != null && acc.getState() == ERegistrationState.Registered && acc
					.getBool(EAccountSetting.GenbandAccGrabCallEnabled)) : getSettings().getBool(ESetting.GrabCallEnabled);

			boolean showGrabCallFailedToast = getSettings().getBool(ESetting.GrabCallFailedToastMessageOverride);

			// -----------------------------------------------------------------------------
			// GRAB CALL
			// -----------------------------------------------------------------------------
			if (callGrabEnabled && showGrabCallFailedToast && sipCode >= EStandardSipStatus.SC_BAD_REQUEST.getCode()) {
				String grabCallSipUri = genband && acc != null ? acc.getStr(EAccountSetting.GenbandAccGrabCallSipUri) : getSettings().getStr(
						ESetting.GrabCallSipUri);
				String formattedRemoteUser = BriaGraph.INSTANCE.getPhoneNumberUtils().getFormattedNumber(info.getRemoteUser(), true);

				// A grab is recognised when either the trimmed display name or the formatted
				// remote user equals the grab URI, ignoring case.
				isGrabATC = (!reason.isEmpty() && reason.trim().equalsIgnoreCase(grabCallSipUri))
						|| (!formattedRemoteUser.isEmpty() && formattedRemoteUser.equalsIgnoreCase(grabCallSipUri));
			}
			// A failed grab replaces the usual alert with the switch-call-failed text.
			if (isGrabATC) {
				reason = getString(R.string.tPhoneTabSwitchCallFailed);
				firePresenterEvent(AbstractCallPresenter.Events.NOTIFICATION, reason);
			} else if (!title.equals(getString(R.string.tPhoneTabCallEnded)) && !title.equals(getString(R.string.tPhoneTabCallCancelled))) {
				String alert = title + "\n" + message;
				// When the feature flag is on and the status text equals the call-grabber-failed
				// string, that text alone replaces the title and message.
				if (genband && sipStatus != null && sipStatus.equalsIgnoreCase(getString(R.string.tCallGrabberFailed)))
					alert = sipStatus;
				firePresenterEvent(AbstractCallPresenter.Events.NOTIFICATION, alert);
			}
		}

	}

	/**
	 * True only with the feature flag on, a registered primary account with call grabber enabled,
	 * non-empty inputs, and a case-sensitive exact match against the grab URI.
	 */
	private boolean isCallGrabber(String remoteUser) {
		if (getSettings().getBool(ESetting.FeatureGenband)) {
			Account acc = getAccounts().getPrimaryAccount();
			if (acc != null && acc.getState() == ERegistrationState.Registered && acc.getBool(EAccountSetting.GenbandAccEnableCallGrabber)) {
				String grabCallSipUri = acc.getStr(EAccountSetting.GenbandAccGrabCallSipUri);
				if (!TextUtils.isEmpty(remoteUser) && !TextUtils.isEmpty(grabCallSipUri))
					return grabCallSipUri.equals(remoteUser);
			}
		}
		return false;
	}

	/**
	 * Forces the status back to IN_CALL and refreshes the overlay views, undoing the KICKED or
	 * LOCKED state restored in onCreate.
	 */
	public void removeCollabOverlay() {
		mCollabCallStatus = CollabCallStatus.IN_CALL;
		updateCollabStatusOverlayProperties();
	}

	public boolean hasIncomingCall() {
		return getIncomingCall() != null;
	}

	public boolean hasCalls() {
		return getCallsApi().getCalls().size() > 0;
	}

	/**
	 * Held in a field because it is attached weakly in onSubscribe; the field keeps it reachable
	 * for the presenter's lifetime.
	 */
	private ICollaborationObserver mCollabObserver = new CollabObserverAdapter() {

		@Override
		public void onCollabCallError(BriaError briaError) {
			firePresenterEvent(Events.COLLAB_CALL_ERROR, briaError.getDescription());
		}

		@Override
		public void OnCollabSubscribeFail(String reason) {
			firePresenterEvent(Events.COLLAB_SUBSCRIBE_FAILED, reason);
		}

		@Override
		public void onScreenshareStarted(String sessionName) {
			// A new screenshare always starts unzoomed, and the zoom switch icon is refreshed to
			// match.
			mScreenShareZoomActive = false;
			requestViewPropertiesUpdate(R.id.video_screen_screenshare_zoom_switch_image);
		}
	};

	/**
	 * CallApi listener
	 */
	private ICallsApiListener mCallsApiListener = new ICallsApiListener() {
		@Override
		public void onCallUpdated(CallInfo info) {
		}

		@Override
		public void onNewCall(CallInfo info, boolean autoAnswer) {
		}

		@Override
		public void onCallEnded(CallInfo info, boolean incomingMissed) {
		}

		@Override
		public void onOutputChanged(EPhoneAudioOutput output) {
		}

		@Override
		public void onActiveCallChanged(CallInfo info) {
		}

		@Override
		public void onCallRecordingStartRequested() {
			debug("Call recording start requested!");
			startRecording();
		}

		@Override
		public void onCallRecordingStatusChanged() {
		}
	};

	/**
	 * Toggles rather than sets: each call flips the zoom state, so two calls restore the original
	 * value.
	 */
	public void setScreenshareZoomActive() {
		mScreenShareZoomActive = !mScreenShareZoomActive;
	}

	@Override
	public boolean getScreenshareZoomActive() {
		return mScreenShareZoomActive;
	}
}
