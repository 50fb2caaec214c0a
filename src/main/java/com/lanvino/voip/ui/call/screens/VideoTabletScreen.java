/*
 * Runs the tablet call screen, which shows a local video preview, remote video and a screen-share
 * web view, and keeps their positions and maximized states in step with the presenter's
 * ViewProperties. On create it sets up the surfaces and waits for the first layout before
 * restoring where the local preview sits. On start it subscribes to drag and position events from
 * each draggable container, and on stop it drops those subscriptions and saves the preview
 * location. Position changes and applied properties report the remote and screen-share maximized
 * flags to the tablet call coordinator screen. That screen can ask for these states or request
 * property updates through messages.
 */
package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorBackgroundDrawable;
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.DragDropFrameLayout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.call.presenters.VideoTabletScreenPresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

@Layout(R.layout.call_activity_video_screen_v2)
public class VideoTabletScreen extends AbstractCallScreen<VideoTabletScreenPresenter> {
	/**
	 * A message with true under this key makes the screen send the maximized flags back to the
	 * screen that sent it.
	 */
	public static final String KEY_PREVIEW_STATES_REQUEST = "KEY_PREVIEW_STATES_REQUEST";

	@InjectView(R.id.video_screen_bars_container)
	public ViewGroup mInfoBarsContainer;
	@InjectView(R.id.call_screen_account_bar)
	@ColorBackgroundSolid(ESetting.ColorCallBackground)
	@ColorText(ESetting.ColorCallText)
	public TextView mInfoBarsAccount;
	@InjectView(R.id.call_screen_encrypted_img)
	@ColorBackgroundDrawable(ESetting.ColorCallBackground)
	public ImageView mInfoBarsEncrypted;
	
	@InjectView(R.id.call_screen_not_sending_video_bar)
	@ColorBackgroundSolid(ESetting.ColorCallBackground)
	@ColorText(ESetting.ColorCallText)
	public TextView mNotSendingVideo;
	@InjectView(R.id.call_screen_waiting_video_bar)
	@ColorBackgroundSolid(ESetting.ColorCallBackground)
	@ColorText(ESetting.ColorCallText)
	public TextView mWaitingVideo;
	@Clickable
	@InjectView(R.id.video_screen_tap_to_send_video)
	@ColorBackgroundSolid(ESetting.ColorCallBackground)
	@ColorText(ESetting.ColorCallText)
	public TextView mTapToSend;
	
	@InjectView(R.id.call_screen_call_quality_layout)
	@ColorBackgroundDrawable(ESetting.ColorCallBackground)
	public ViewGroup mCallQualityContainer;
	@InjectView(R.id.call_screen_fps)
	public TextView mFps;
	
	@InjectView(R.id.call_screen_call_quality_icon)
	public ImageView mCallQualityIcon;
	@InjectView(R.id.call_screen_call_quality_text)
	public TextView mCallQualityText;
	@InjectView(R.id.call_screen_avatar_status_container)
	public ViewGroup mAvatarStatusContainer;
	@InjectView(R.id.call_screen_avatar)
	public ImageView mAvatar;
	@Clickable
	@InjectView(R.id.video_screen_container)
	public RelativeLayout mContainer;
	
	@Clickable
	@InjectView(R.id.call_screen_remote_video_container)
	public ViewGroup mRemoteVideoContainer;
	@Clickable
	@InjectView(R.id.video_screen_local_container)
	public ViewGroup mLocalVideoContainer;
	
	@InjectView(R.id.video_screen_screenshare)
	public WebView mScreenshare;
	@Clickable
	@InjectView(R.id.video_screen_screenshare_container)
	@ColorBackgroundSolid(ESetting.ColorCallBackground)
	public ViewGroup mScreenshareContainer;
	
	@InjectView(R.id.call_screen_conf_participants)
	@ColorBackgroundSolid(ESetting.ColorCallBackground)
	@ColorText(ESetting.ColorCallText)
	public TextView mCallConferenceParticipants;
	
	@InjectView(R.id.collab_overlay_container)
	public ViewGroup mCollabOverlayContainer;
	
	@InjectView(R.id.collab_overlay_status_icon)
	public ImageView mCollabStatusIcon;
	
	@InjectView(R.id.collab_overlay_status_title)
	public TextView mCollabStatusTitle;
	
	@InjectView(R.id.collab_overlay_status_subtitle)
	public TextView mCollabStatusSubtitle;
	
	/**
	 * Holds the position subscriptions made in onStart. onStop clears it, so each start adds a
	 * fresh set instead of stacking duplicates.
	 */
	private CompositeDisposable mDisposables = new CompositeDisposable();

	@Override
	public void onPresenterEvent( PresenterEvent event ) {
		// The local surface is set up again before the base class handles the event.
		if( event.getType() == AbstractCallPresenter.Events.VIEW_PROPERTIES_UPDATED ) {
			setupLocalVideoSurface();
		}

		super.onPresenterEvent(event);
		debug( "Presenter event! " + event.getType() + ": " + event.getData() );
	}

	@Override
	public Class<? extends VideoTabletScreenPresenter> getPresenterClass() {
		return VideoTabletScreenPresenter.class;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		setupLocalVideoSurface();
		setupRemoteVideoSurface();
		setupScreenShare(mScreenshare);
		
		restoreLocalPreviewLocation();
	}

	/**
	 * The container's width and height are zero until the first layout pass, so the restore waits
	 * for the global layout callback.
	 */
	private void restoreLocalPreviewLocation() {
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the restore runs once and not on every later
				// layout.
				mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				getPresenter().restoreLocalPreviewLocation(mContainer.getWidth(), mContainer.getHeight());
			}
		};
		
		mContainer.getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}

	@Override
	public void onStart( Bundle extras ) {
		super.onStart(extras);

		// The remote surface is set up again on each start because onStop empties the remote
		// container.
		setupRemoteVideoSurface();
		// Only containers that are DragDropFrameLayout instances emit position events; other
		// container types are skipped.
		if (mLocalVideoContainer instanceof DragDropFrameLayout) {
			mDisposables.add(subscribeToPositionListener((DragDropFrameLayout) mLocalVideoContainer, createDefaultConsumer()));
		}
		if (mRemoteVideoContainer instanceof DragDropFrameLayout) {
			mDisposables.add(subscribeToPositionListener((DragDropFrameLayout) mRemoteVideoContainer, createDefaultConsumer()));
		}
		if (mScreenshareContainer instanceof DragDropFrameLayout) {
			mDisposables.add(subscribeToPositionListener((DragDropFrameLayout) mScreenshareContainer, createDefaultConsumer()));
		}
	}

	/**
	 * throttleFirst passes the first event of each 20 ms window and drops the rest. For example, a
	 * drag emitting every 5 ms delivers about one event in four. Events then move to the main
	 * thread because the consumer reads views and sends messages.
	 */
	private Disposable subscribeToPositionListener(DragDropFrameLayout view, Consumer<DragDropFrameLayout.OnPositionChangedEvent> consumer) {
		return view.getPositionObservable()
				.throttleFirst(20, TimeUnit.MILLISECONDS, Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(consumer);
	}

	private Consumer<DragDropFrameLayout.OnPositionChangedEvent> createDefaultConsumer() {
		return event -> {
			// Properties are looked up by the id of the view that moved, and the event's maximized
			// flag is stored on them.
			ViewProperties properties = getPresenter().getViewProperties(event.origin.getId())
					.setMaximized(event.isMaximized);
			// The coordinator is notified only when the properties report an update.
			if (properties.isUpdated()) {
				sendPreviewStatusMessageTo(ECallScreenList.CALL_COORDINATOR_TABLET);
			}
			// The current and next positions from the event are stored for every event, whether or
			// not the coordinator was notified.
			properties
					.setNextAbsolutePosition(event.nextPosition)
					.setAbsolutePosition(event.currentPosition);
		};
	}

	@Override
	public void onStop(boolean pauseScreenAnimations) {
		super.onStop(pauseScreenAnimations);
		
		mRemoteVideoContainer.removeAllViews();
		// clear disposes the subscriptions but leaves the CompositeDisposable usable, so the next
		// onStart can add to it.
		mDisposables.clear();
		// Saves the container size and the local preview's x and y so the presenter can place the
		// preview again after the next create.
		getPresenter().saveLastScreenPreviewLocation(mContainer.getWidth(), mContainer.getHeight(), mLocalVideoContainer.getX(), mLocalVideoContainer.getY());
	}

	@Override
	public void onNewMessage(Bundle bundle, IScreenEnum fromScreen) {
		super.onNewMessage(bundle, fromScreen);
		
		// The reply goes to whichever screen asked, not always to the coordinator.
		if (bundle.getBoolean(KEY_PREVIEW_STATES_REQUEST, false)) {
			sendPreviewStatusMessageTo(fromScreen);
		}

		// Only coordinator messages trigger updates. Each preview key present requests an update
		// for a container id paired with its content id; for screen share the content id is the
		// web view's.
		if (fromScreen == ECallScreenList.CALL_COORDINATOR_TABLET) {
			if (bundle.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_LOCAL.getKey())) {
				getPresenter().requestViewPropertiesUpdate(R.id.video_screen_local_container, R.id.local_video_surface);
			}
			if (bundle.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.getKey())) {
				getPresenter().requestViewPropertiesUpdate(R.id.call_screen_remote_video_container, R.id.remote_video_surface);
			}
			if (bundle.containsKey(AbstractCallPresenter.MediaPreview.SCREENSHARE.getKey())) {
				getPresenter().requestViewPropertiesUpdate(R.id.video_screen_screenshare_container, R.id.video_screen_screenshare);
			}
		}
	}

	/**
	 * Sends only the remote and screen-share maximized flags, keyed by their MediaPreview keys;
	 * the local preview state is not included. The parameter is the destination screen.
	 */
	public void sendPreviewStatusMessageTo(IScreenEnum fromScreen) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.getKey(), getPresenter().getViewProperties(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.previewContainerId).isMaximized());
		bundle.putBoolean(AbstractCallPresenter.MediaPreview.SCREENSHARE.getKey(), getPresenter().getViewProperties(AbstractCallPresenter.MediaPreview.SCREENSHARE.previewContainerId).isMaximized());
		
		sendMessage(bundle, fromScreen);
	}

	@Override
	protected List<ViewProperties> getInitialViewProperties() {
		List<ViewProperties> initialViewProperties = super.getInitialViewProperties();

		SurfaceView localVideoSurface = getPresenter().getLocalVideoSurface();
		if (localVideoSurface != null) {
			localVideoSurface.setId(R.id.local_video_surface);
			initialViewProperties.add(new ViewProperties(localVideoSurface));
		}

		SurfaceView remoteVideoSurface = getPresenter().getRemoteVideoSurface();
		if (remoteVideoSurface != null) {
			remoteVideoSurface.setId(R.id.remote_video_surface);
			initialViewProperties.add(new ViewProperties(remoteVideoSurface));
		}

		return initialViewProperties;
	}

	@Override
	protected void applyViewProperties(int viewId) {
		ViewProperties viewProperties = getPresenter().getViewProperties(viewId);
		// For the three containers, the base class applies the properties first. Then the local
		// preview and info bars are raised so they stay above whichever container changed, and the
		// coordinator is told the new states.
		switch (viewId) {
			case R.id.video_screen_local_container:
			case R.id.video_screen_screenshare_container:
			case R.id.call_screen_remote_video_container:
				super.applyViewProperties(viewId);
				mLocalVideoContainer.bringToFront();
				mInfoBarsContainer.bringToFront();
				sendPreviewStatusMessageTo(ECallScreenList.CALL_COORDINATOR_TABLET);
				
				// Zoom in the screen-share web view is turned on when it is visible and maximized,
				// and off when it is visible but not maximized. A hidden view keeps its current
				// settings.
				if (viewId == R.id.video_screen_screenshare_container && viewProperties.getVisibility() == View.VISIBLE) {
					boolean isMaximized = viewProperties.isMaximized();
					mScreenshare.getSettings().setSupportZoom(isMaximized);
					mScreenshare.getSettings().setDisplayZoomControls(isMaximized);
					mScreenshare.getSettings().setBuiltInZoomControls(isMaximized);
				}
				break;
			
			// Each surface is set up again before its properties are applied, so apply acts on the
			// current surface.
			case R.id.local_video_surface:
				setupLocalVideoSurface();
				viewProperties.apply(getLocalVideoSurface());
				break;
			case R.id.remote_video_surface:
				setupRemoteVideoSurface();
				viewProperties.apply(getRemoteVideoSurface());
				break;
			default:
				super.applyViewProperties(viewId);
				break;
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		switch (view.getId()) {
			case R.id.video_screen_local_container: {
				// A tap on the local preview is forwarded to tap-to-send only when that view is
				// visible both on screen and in the presenter's stored properties.
				if (mTapToSend.getVisibility() == View.VISIBLE && getPresenter().getViewProperties(mTapToSend.getId()).getVisibility() == View.VISIBLE) {
					mTapToSend.performClick();
				}
				break;
			}
			
			// A tap on the remote video minimizes the screen share, and a tap on the screen share
			// minimizes the remote video.
			case R.id.call_screen_remote_video_container: {
				if (mScreenshareContainer instanceof DragDropFrameLayout) {
					((DragDropFrameLayout) mScreenshareContainer).minimize();
				}
				break;
			}
				
			case R.id.video_screen_screenshare_container: {
				if (getRemoteVideoContainer() instanceof DragDropFrameLayout) {
					((DragDropFrameLayout) getRemoteVideoContainer()).minimize();
				}
				break;
			}
		}
	}

	@Override
	public ViewGroup getRemoteVideoContainer() {
		return mRemoteVideoContainer;
	}

	@Override
	public ViewGroup getLocalVideoContainer() {
		return mLocalVideoContainer;
	}

	@Override
	protected View getTapToSendView() {
		return mTapToSend;
	}
}
