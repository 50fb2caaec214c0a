/*
 * Presenter for a remote-debug connection screen. It reads the controller's current connection
 * status, maps it into one shared ScreenData snapshot (status text, button label, enabled flag,
 * color and progress bar), then fires DATA_UPDATED so the view reads the snapshot again. It
 * observes status changes only while the FeatureRemoteDebug setting is on, attaching in onCreate
 * and detaching in onDestroy. Button clicks toggle connect or disconnect, and the network module
 * fetched in onCreate must be present before a click is handled.
 */
package com.lanvino.common.uiframework.presenters.impl;

import com.lanvino.common.R;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

public class HdaScreenPresenter extends AbstractPresenter implements IRemoteDebugCtrlObserver {

	private static final String TAG = "HdaScreenPresenter";

	/**
	 * Assigned in onCreate and read by connectionButtonClicked, so clicks must come after
	 * onCreate.
	 */
	private NetworkModule mNetworkModule;
	/**
	 * Holds the latest message of any type from onStatusChanged and stays null until the first one
	 * arrives.
	 */
	private RemoteDebugStatusMessage mLastRemoteDebugStatusMessage;
	/**
	 * Mutated in place by updateData and returned by getScreenData, so a view holding this
	 * reference always sees the latest values.
	 */
	private ScreenData mScreenData = new ScreenData();

	private ISettingsReader<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	private RemoteDebugController getRemoteDebugController() {
		return BriaGraph.INSTANCE.getRemoteDebugController();
	}

	/**
	 * Decodes the nav bar color setting and asks Coloring for a color that contrasts with it.
	 */
	public int getContrastColor() {
		return Coloring.getContrastColor(Coloring.decodeColor(getSettings().getStr(ESetting.ColorNavBar)));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (getSettings().getBool(ESetting.FeatureRemoteDebug)) {
			// Detaching in onDestroy checks the same setting, so attach and detach are paired.
			getRemoteDebugController().getObservable().attachWeakObserver(this);
		}

		mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
	}

	@Override
	protected void onSubscribe() {
		super.onSubscribe();
		// Each new subscriber gets a DATA_UPDATED event reflecting the current status.
		updateData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getSettings().getBool(ESetting.FeatureRemoteDebug)) {
			getRemoteDebugController().getObservable().detachObserver(this);
		}
	}

	public void connectionButtonClicked() {
		// With no network, a message is shown and the connection state is left untouched.
		if (mNetworkModule.getConnectionType() == INetworkObserver.ENetworkType.NONE) {
			firePresenterEvent(Events.SHOW_MESSAGE, getContext().getString(R.string.tNoInternetConnection));
			return;
		}

		// Toggles: connected leads to disconnect, and any other state leads to start.
		if (getRemoteDebugController().isConnected()) {
			getRemoteDebugController().disconnect();
		} else {
			getRemoteDebugController().start();
		}
		// Refreshes at once so the screen shows whatever status the controller reports after the
		// call.
		updateData();
	}

	public String getScreenTitle() {
		return getString(R.string.tRemoteDebug);
	}

	public ScreenData getScreenData() {
		return mScreenData;
	}

	@Override
	public void onStatusChanged(RemoteDebugStatusMessage statusMessage, EHdaConnectionStatus newStatus) {
		// Every message is stored, but only INFO triggers a refresh; other types appear only on a
		// later refresh.
		mLastRemoteDebugStatusMessage = statusMessage;

		if (statusMessage.getType() == RemoteDebugStatusMessage.EType.INFO) {
			updateData();
		}
	}

	private String getLastStatusMessageText() {
		// Returns an empty string when no message has arrived yet.
		return mLastRemoteDebugStatusMessage != null ? mLastRemoteDebugStatusMessage.getMessage() : "";
	}

	private void updateData() {

		EHdaConnectionStatus status = getRemoteDebugController().getCurrentConnectionStatus();
		// For example, CONNECTING greys out and disables the button, hides the status text and
		// shows the progress bar.
		switch (status) {
			case DISCONNECTED:
			case UNAUTHORIZED:
			case ERROR:
				// These statuses clear the text but keep it visible; only a remote disconnect
				// shows the last message.
				mScreenData.mStatusText = "";
				mScreenData.mStatusTextVisible = true;

				mScreenData.mConnectionButtonText = getString(R.string.tConnect);
				mScreenData.mConnectionButtonEnabled = true;
				mScreenData.mConnectionButtonColor = getResources().getColor(R.color.hda_button_disconnected_state);

				mScreenData.mProgressBarVisible = false;
				break;
			case DISCONNECTED_REMOTELY:
				mScreenData.mStatusText = getLastStatusMessageText();
				mScreenData.mStatusTextVisible = true;

				mScreenData.mConnectionButtonText = getString(R.string.tConnect);
				mScreenData.mConnectionButtonEnabled = true;
				mScreenData.mConnectionButtonColor = getResources().getColor(R.color.hda_button_disconnected_state);

				mScreenData.mProgressBarVisible = false;
				break;
			case CONNECTED_TO_CONSOLE:
			case READY_TO_CONNECT_TO_CONSOLE:
				mScreenData.mStatusText = getLastStatusMessageText();
				mScreenData.mStatusTextVisible = true;

				mScreenData.mConnectionButtonText = getString(R.string.tDisconnect);
				mScreenData.mConnectionButtonEnabled = true;
				mScreenData.mConnectionButtonColor = getResources().getColor(R.color.hda_button_connected_state);

				mScreenData.mProgressBarVisible = false;
				break;
			case CONNECTING:
				mScreenData.mStatusText = "";
				mScreenData.mStatusTextVisible = false;

				mScreenData.mConnectionButtonText = getString(R.string.tConnect);
				mScreenData.mConnectionButtonEnabled = false;
				mScreenData.mConnectionButtonColor = getResources().getColor(R.color.gray_light);

				mScreenData.mProgressBarVisible = true;
				break;
			// Any unlisted status leaves ScreenData unchanged, yet DATA_UPDATED still fires below.
			default:
				Log.d(TAG, "No actions defined for status: " + status);
				break;
		}

		// Fires once after every refresh, with no payload.
		firePresenterEvent(Events.DATA_UPDATED);
	}

	/**
	 * Its fields are written only by the outer presenter's updateData, and the view reads them
	 * through getters. Before the first refresh they hold Java defaults: null strings, false and
	 * 0.
	 */
	public static class ScreenData {

		private String mStatusText;
		private boolean mStatusTextVisible;
		private String mConnectionButtonText;
		private boolean mConnectionButtonEnabled;
		private int mConnectionButtonColor;
		private boolean mProgressBarVisible;

		public String getStatusText() {
			return mStatusText;
		}

		public boolean isStatusTextVisible() {
			return mStatusTextVisible;
		}

		public String getConnectionButtonText() {
			return mConnectionButtonText;
		}

		public boolean isConnectionButtonEnabled() {
			return mConnectionButtonEnabled;
		}

		public int getConnectionButtonColor() {
			return mConnectionButtonColor;
		}

		public boolean isProgressBarVisible() {
			return mProgressBarVisible;
		}
	}

	/**
	 * DATA_UPDATED carries no payload, while SHOW_MESSAGE carries the message string.
	 */
	public enum Events implements IPresenterEventTypeEnum {
		DATA_UPDATED,
		SHOW_MESSAGE
	}
}
