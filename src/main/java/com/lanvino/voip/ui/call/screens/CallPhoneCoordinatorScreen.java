/*
 * Runs the phone call screen. A two-page swipe pager holds the call page and the video page, with
 * remote video, screenshare and a draggable media switch layered over them. The presenter owns the
 * page info and the per-view ViewProperties keyed by view id, and this screen applies them to
 * views by id. Lifecycle methods keep the pager's page set in step with the presenter's
 * CallPageInfo and register listeners in onStart that onStop removes. Page scrolls report back
 * through setCurrentPage, and button clicks broadcast screenshare zoom state to both child screens
 * as Bundle messages.
 */
package com.lanvino.voip.ui.call.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.viewpager.widget.ViewPager;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.DragDropFrameLayout;
import com.lanvino.common.uireusable.ScreenPagerAdapter;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.CallPageInfo;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.call.presenters.CallPhoneCoordinatorPresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@Layout(R.layout.call_activity_coordinator_v2)
public class CallPhoneCoordinatorScreen<Presenter extends CallPhoneCoordinatorPresenter> extends
        AbstractCallCoordinatorScreen<Presenter> implements ViewPager.OnPageChangeListener {
    private final static String TAG = CallPhoneCoordinatorScreen.class.getSimpleName();

    @InjectView(R.id.call_screen_view_pager)
    public ViewPager mPager;
    @InjectView(R.id.call_screen_touch_interceptor)
    public View mTouchInterceptor;
    @InjectView(R.id.call_screen_page_indicator)
    public TwoStateImageView mPageIndicator;
    @InjectView(R.id.call_screen_remote_video_container)
    public ViewGroup mRemoteVideoContainer;

    @InjectView(R.id.call_screen_avatar)
    public ImageView mAvatar;

    @InjectView(R.id.video_screen_screenshare_container)
    public ViewGroup mScreenshareContainer;
    @InjectView(R.id.video_screen_screenshare)
    public WebView mScreenshare;
    @InjectView(R.id.collab_overlay_container)
    public ViewGroup mCollabOverlayContainer;
    @InjectView(R.id.collab_overlay_status_icon)
    public ImageView mCollabStatusIcon;
    @InjectView(R.id.collab_overlay_status_title)
    public TextView mCollabStatusTitle;
    @InjectView(R.id.collab_overlay_status_subtitle)
    public TextView mCollabStatusSubtitle;
    @InjectView(R.id.video_screen_screenshare_zoom_switch)
    @Clickable
    public ViewGroup mScreenshareZoomSwitch;
    @InjectView(R.id.video_screen_screenshare_zoom_switch_image)
    public ImageView mScreenshareZoomSwitchImage;
    @InjectView(R.id.video_screen_vccs_media_switch)
    @Clickable
    public ViewGroup mMediaSwitchContainer;
    @InjectView(R.id.video_screen_vccs_media_switch_image)
    public ImageView mMediaSwitchImage;
    @InjectView(R.id.call_swipe_container_layout)
    public ViewGroup mContainer;

	/**
	 * Built once in onCreate and reused for the screen's life; its page set is swapped by
	 * updateAdapterPageSet, and onDestroy cleans it.
	 */
	private ScreenPagerAdapter mSwipeAdapter;
    /**
     * Holds the drag-position subscription made in onCreate; onDestroy disposes it.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    @Override
    public void onPresenterEvent(PresenterEvent event) {
        super.onPresenterEvent(event);

        if(event.getType() instanceof AbstractCallPresenter.Events) {
            switch((AbstractCallPresenter.Events) event.getType()) {
                case CONTACT_PHOTO_LOADED: {
                    mAvatar.setImageDrawable(getPresenter().getLatestCallAvatar(getActivity()));
                }
                break;
            }
        } else if(event.getType() instanceof CallPhoneCoordinatorPresenter.Events) {
            switch ((CallPhoneCoordinatorPresenter.Events) event.getType()) {
                // Updates that arrive while the activity is paused are skipped here; onResume
                // calls updateAdapterPageSet, so the pager still catches up with the latest page
                // info.
                case PAGE_INFO_UPDATED: {
                    if (getScreenManager().getActivityState() != EActivityState.PAUSED)
                        updateAdapterPageSet();
                }
                break;
            }
        }
    }

	@Override
	protected List<ViewProperties> getInitialViewProperties() {
	    List<ViewProperties> vps = super.getInitialViewProperties();
        // The surface gets a fixed id so that its ViewProperties can be looked up and applied by
        // id, which the remote_video_surface case in applyViewProperties relies on.
        SurfaceView previewSurface = getPresenter().getRemoteVideoSurface();

        if(previewSurface != null) {
            previewSurface.setId(R.id.remote_video_surface);
            vps.add(new ViewProperties(previewSurface));
        }

        return vps;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupScreenShare(mScreenshare);
        // The adapter starts with both the call and video pages; updateAdapterPageSet later
        // narrows this to the call page alone when the presenter reports fewer pages.
        mSwipeAdapter = new ScreenPagerAdapter(getScreenManager(), new IScreenEnum[] {ECallScreenList.CALL, ECallScreenList.VIDEO}, savedInstanceState);
        // A limit of 1 keeps the neighbouring page alive, so with two pages both stay built while
        // swiping.
        mPager.setOffscreenPageLimit(1);
        mPager.setAdapter(mSwipeAdapter);

        // Drag tracking exists only when the layout inflates the media switch as a
        // DragDropFrameLayout; otherwise no subscription is made.
        if(mMediaSwitchContainer instanceof DragDropFrameLayout) {
            // throttleFirst passes at most the first position event in each 100 ms window, timed
            // on the computation scheduler, then hops to the main thread before writing maximized
            // state and positions into the ViewProperties of the dragged view's id.
            mDisposables.add(((DragDropFrameLayout) mMediaSwitchContainer).getPositionObservable()
                                                                          .throttleFirst(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                                                                          .observeOn(AndroidSchedulers.mainThread())
                                                                          .subscribe(event ->
                                                                                             getPresenter()
                                                                                                     .getViewProperties(event.origin.getId())
                                                                                                     .setMaximized(event.isMaximized)
                                                                                                     .setNextAbsolutePosition(event.nextPosition)
                                                                                                     .setAbsolutePosition(event.currentPosition)));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
	public void onStart(Bundle savedInstanceState) {
	    super.onStart(savedInstanceState);

	    mAvatar.setImageDrawable(getPresenter().getLatestCallAvatar(getActivity()));

        // The page listener and touch listener added here are removed again in onStop, so each
        // start/stop pair leaves one registration.
        mPager.addOnPageChangeListener(this);
        mTouchInterceptor.setOnTouchListener(mPagerTouchListener);

        setupRemoteVideoSurface();
        updateAdapterPageSet();
	}

    @Override
    public void onResume() {
        super.onResume();
        updateAdapterPageSet();
        // Posted after the page selection, so screen states match the current item.
        mPager.post(() -> mSwipeAdapter.updateScreenStates(mPager.getCurrentItem()));
    }

    @SuppressWarnings("unchecked")
	@Override
	public void onStop(boolean removed) {
        super.onStop(removed);

        mSwipeAdapter.setOnAdapterUpdateListener(null);
        mPager.removeOnPageChangeListener(this);
        mTouchInterceptor.setOnTouchListener(null);
        // Remote video views are dropped on stop; onStart calls setupRemoteVideoSurface to set the
        // surface up again.
        mRemoteVideoContainer.removeAllViews();
    }

    @Override
    public void onDestroy(boolean removed) {
        super.onDestroy(removed);
        // Disposing ends the drag subscription; the clear after it leaves the container empty.
        mDisposables.dispose();
        mDisposables.clear();
        mSwipeAdapter.clean();
    }

    @Override
    public void onNewMessage(Bundle args, IScreenEnum from) {
        super.onNewMessage(args, from);

        // Only messages from the video screens are handled here. Either media key makes both the
        // remote video and screenshare previews refresh their ViewProperties together.
        if(from == ECallScreenList.VIDEO || from == ECallScreenList.VIDEO_TABLET) {
            if(args.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.getKey()) || args.containsKey(AbstractCallPresenter.MediaPreview.SCREENSHARE.getKey())) {
                getPresenter().requestViewPropertiesUpdate(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.previewContainerId, AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.mediaPreviewId);
                getPresenter().requestViewPropertiesUpdate(AbstractCallPresenter.MediaPreview.SCREENSHARE.previewContainerId, AbstractCallPresenter.MediaPreview.SCREENSHARE.mediaPreviewId);
            } else if (args.containsKey("KEY_MESSAGE_FULLSCREEN_MODE")) {
                // A true flag maps to VISIBLE and false to INVISIBLE. applyViewProperties can
                // still override this to GONE in multi-window mode.
                int visibility = args.getBoolean("KEY_MESSAGE_FULLSCREEN_MODE") ? View.VISIBLE : View.INVISIBLE;
                getPresenter().getViewProperties(R.id.call_screen_page_indicator)
                              .setVisibility(visibility);

                applyViewProperties(R.id.call_screen_page_indicator);
            }
        }
    }

    /**
     * Touches on the interceptor go to the screenshare WebView only when it is visible and zoom is
     * active. If the WebView does not consume the event, the short-circuit falls through and the
     * pager receives it, so swiping still works.
     */
    private View.OnTouchListener mPagerTouchListener = (view, event) ->
    								mScreenshare.getVisibility() == View.VISIBLE && getPresenter().getScreenshareZoomActive() &&
    								mScreenshare.dispatchTouchEvent(event)
    							||	mPager.dispatchTouchEvent(event);

    @Override
    protected void applyViewProperties(@IdRes int viewId) {
        ViewProperties viewProps = getPresenter().getViewProperties(viewId);

        switch(viewId) {
            case R.id.call_screen_page_indicator: {
                // In multi-window mode the page indicator is forced GONE whatever visibility was
                // stored, before the base class applies the properties.
                if (AndroidUtils.isInMultiWindowMode(getActivity())) {
                    viewProps.setVisibility(View.GONE);
                }

                super.applyViewProperties(viewId);
            } break;
            case R.id.remote_video_surface: {
                // The surface is set up again before its properties are applied, so the apply call
                // works on the current surface.
                setupRemoteVideoSurface();
                viewProps.apply(getRemoteVideoSurface());
            } break;
            case R.id.video_screen_screenshare_container: {
                super.applyViewProperties(viewId);

                // Visibility is read after the base class applies the properties, so it reflects
                // the state just set on the container.
                boolean visible = viewProps.getVisibility() == View.VISIBLE;

                // When the screenshare container is shown while remote video is also marked
                // visible, the remote video preview is toggled.
                if(visible && getPresenter().isMediaPreviewVisible(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE)) {
                    //make sure main view contains input profile (remote video)
                    getPresenter().toggleMediaPreviewVisibility(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE);
                }

                // Enable zoom capabilities only when screenshare is visible
                mScreenshare.getSettings().setSupportZoom(visible);
                mScreenshare.getSettings().setDisplayZoomControls(visible);
                mScreenshare.getSettings().setBuiltInZoomControls(visible);
            } break;
            default: {
                super.applyViewProperties(viewId);
			}
        }
    }

    @Override
    public ViewGroup getRemoteVideoContainer() {
        return mRemoteVideoContainer;
    }

    @Override
    protected IScreenEnum getActiveScreen() {
        // Maps the pager's current index to its screen descriptor, so the active screen follows
        // the swipe position.
        return mSwipeAdapter.getScreenDescriptor(mPager.getCurrentItem());
    }

    @Override
    protected void setActiveScreen(IScreenEnum screen) {
        // Replaces whatever screen sits at the current pager index rather than adding a page.
        mSwipeAdapter.putScreen(screen, mPager.getCurrentItem(), null);
    }

    @Override
    public Class<Presenter> getPresenterClass() {
        // The double cast through raw Class lets the fixed presenter class be returned as the
        // generic Presenter type; the unchecked result is the reason for the cast.
        return (Class<Presenter>) (Class) CallPhoneCoordinatorPresenter.class;
    }

    @Override
    public INavigationFlow.NavigationProxy flow() {
        // A proxy with no bundle; the overload below adds arguments to it.
        return new INavigationFlow.NavigationProxy(this, null);
    }

    @Override
    public INavigationFlow.NavigationProxy flow(Bundle arguments) {
        return flow().withBundle(arguments);
    }

    @Override
    public AbstractIntentHandler getIntentHandler() {
        return new AbstractIntentHandler(getActivity(), this.getScreenManager(), this) {
            @Override
            public boolean handle(final Intent intent) {
                // Queue intent unless activity is resumed and coordinator exists
                if(getManager().getActivityState() == EActivityState.RESUMED && getCoordinator() != null) {
                    Log.i(TAG, "Intent handler - origin: " + intent.getStringExtra("CALL_ACTIVITY_ORIGIN"));

                    // String.valueOf turns a null action into the text "null", which lands in the
                    // default branch instead of throwing in the switch.
                    switch (String.valueOf(intent.getAction())) {
                        case Intent.ACTION_CALL:
                        // Recognized call and view actions are consumed by returning true without
                        // further handling here.
                        case Intent.ACTION_CALL_BUTTON: {
                            Log.i(TAG, "Intent handler - recognized intent action: " + intent.getAction());
                            return true;
                        }
                        case Intent.ACTION_VIEW:
                        case Intent.ACTION_DIAL:
                        case Intent.ACTION_CONFIGURATION_CHANGED:
                        case Intent.ACTION_MAIN: {
                            Log.i(TAG, "Intent handler - recognized intent action: " + intent.getAction());
                            return true;
                        }
                        default: {
                            Log.w(TAG, "Intent handler - unknown intent action: " + intent.getAction());
                            // Unknown actions are consumed outside debug mode. In debug mode
                            // control falls out of the switch and the method returns false.
                            if (!ClientConfig.get().isDebugMode()) return true;
                        }
                    }

                } else {
                    this.getManager().queuePendingIntent(intent);
                    // The log records the activity state and coordinator, the two conditions that
                    // made the intent wait in the queue.
                    String debugLog = "Queued " + intent + ", activity was " + this.getManager().getActivityState() + ", coordinator was " + this.getCoordinator();
                    CallPhoneCoordinatorScreen.this.debug(debugLog);
                }

                return false;
            }
        };
    }

    private void updateAdapterPageSet() {
        CallPageInfo callPageInfo = getPresenter().getPageInfo();
        IScreenEnum screens[];

        // Exactly two available pages give call plus video. Any other count, including zero or
        // more than two, gives the call page alone.
        if(callPageInfo.availablePages.size() == 2) {
            screens = new IScreenEnum[] {ECallScreenList.CALL, ECallScreenList.VIDEO};
        } else {
            screens = new IScreenEnum[] {ECallScreenList.CALL};
        }

        // The adapter is reset only when the page count changes. For example, going from two pages
        // to one calls setScreens, while one to one leaves the adapter untouched.
        if (mSwipeAdapter.getCount() != screens.length) {
            mSwipeAdapter.setScreens(screens, null);
        }

        // Posting runs the page selection from the view's message queue after this call returns,
        // without smooth scrolling; currentPage comes from the same page info snapshot.
        mPager.post(() -> mPager.setCurrentItem(callPageInfo.currentPage, false));
    }

    @Override
    public Set<IScreenEnum> getVisibleScreens() {
        Set<IScreenEnum> visibles = new HashSet<>();

        // The coordinator's own descriptor is always included; at most one branded child screen is
        // added, based on the pager index.
        visibles.add(mDescriptor);

        // Index 0 adds the branded call screen and index 1 the branded video screen; any other
        // index adds neither.
        if (mPager.getCurrentItem() == 0) {
            visibles.add(getScreenManager().getScreenBranding().brand(ECallScreenList.CALL));
        }

        if(mPager.getCurrentItem() == 1) {
            visibles.add(getScreenManager().getScreenBranding().brand(ECallScreenList.VIDEO));
        }

        return visibles;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The page is reported only once scrolling settles. Index 0 reports page 0 and every other
        // index reports page 1.
        if(state == ViewPager.SCROLL_STATE_IDLE) {
            if (mPager.getCurrentItem() == 0) {
                getPresenter().setCurrentPage(0);
            } else {
                getPresenter().setCurrentPage(1);
            }
        }
    }

    @Override
    public void onClick(View v) {
	    switch(v.getId()) {
		    case R.id.video_screen_screenshare_zoom_switch: {
                // After the zoom state changes, the switch image's properties are recomputed and
                // applied, and the resulting zoom flag is sent to both the video and call screens.
                getPresenter().setScreenshareZoomActive();
                getPresenter().updateViewProperties(R.id.video_screen_screenshare_zoom_switch_image);
                applyViewProperties(R.id.video_screen_screenshare_zoom_switch_image);
                Bundle msg = new Bundle();
                msg.putBoolean("SCREEN_SHARE_ZOOM_ACTIVE", getPresenter().getScreenshareZoomActive());
                sendMessage(msg, ECallScreenList.VIDEO);
                sendMessage(msg, ECallScreenList.CALL);
            } break;
		    case R.id.video_screen_vccs_media_switch: {
                // Remote video is toggled only when its visibility differs from the screenshare
                // preview's; the screenshare preview is toggled on every click.
                if(getPresenter().isMediaPreviewVisible(AbstractCallPresenter.MediaPreview.SCREENSHARE)
                   != getPresenter().isMediaPreviewVisible(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE) ) {
                    getPresenter().toggleMediaPreviewVisibility(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE);
                }

                getPresenter().toggleMediaPreviewVisibility(AbstractCallPresenter.MediaPreview.SCREENSHARE);
                Bundle msg = new Bundle();
                // The zoom flag is sent again so both child screens match the preview layout that
                // this click produced.
                msg.putBoolean("SCREEN_SHARE_ZOOM_ACTIVE", getPresenter().getScreenshareZoomActive());
                sendMessage(msg, ECallScreenList.CALL);
                sendMessage(msg, ECallScreenList.VIDEO);
            } break;
        }

        // The base class handles the click after this screen's own cases, so any ids not listed
        // above still reach it.
        super.onClick(v);
    }

    @Override
    public String getTitle() {
        return "REPORT THIS BUG!";
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }
}
