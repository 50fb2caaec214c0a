/*
 * Hosts the picture-in-picture call layout, with a remote video container, an avatar and a
 * screen-share web view. The presenter's remote video surface is registered as a view-properties
 * target, rebuilt on start and whenever its properties are applied, and removed from the container
 * on stop. The screen also acts as its own navigation flow owner: it returns a fresh navigation
 * proxy on each call and reports itself and the branded PIP coordinator entry as the visible
 * screens.
 */
package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.CallPipCoordinatorPresenter;
import com.counterpath.sdk.android.VideoRenderGLES20;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Layout(R.layout.call_activity_pip_coordinator)
public class CallPipCoordinatorScreen<Presenter extends CallPipCoordinatorPresenter> extends AbstractCallCoordinatorScreen<Presenter>
{
	@InjectView(R.id.call_screen_remote_video_container) private ViewGroup		mRemoteVideoContainer;
	@InjectView(R.id.call_screen_avatar) private ImageView					    mAvatar;
    @InjectView(R.id.pip_call_screen_share_container) public ViewGroup       	mScreenshareContainer;
    @InjectView(R.id.pip_screen_screenshare) public WebView                  	mScreenshare;

	@Override
	protected List<ViewProperties> getInitialViewProperties(){
		List<ViewProperties> result = super.getInitialViewProperties();

		SurfaceView remoteVideoSurface = getPresenter().getRemoteVideoSurface();
		if(remoteVideoSurface!=null){
			// Giving the surface a fixed id is what lets applyViewProperties recognise it and
			// route it to the video branch.
			remoteVideoSurface.setId(R.id.remote_video_surface);
			result.add(new ViewProperties(remoteVideoSurface));			
		}
		return result;
	}
	
	@Override
	public void onStart(Bundle savedInstanceState) {
		super.onStart(savedInstanceState);
		
		//Set Avatar
		mAvatar.setImageDrawable( getPresenter().getLatestCallAvatar(getActivity()));

		//Setup screenShare
        setupScreenShare(mScreenshare);
        
		// Runs after the avatar and screen share are set up, and again on each property update, so
		// the container holds a current surface after every start.
		setupRemoteVideoSurface();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop(boolean activityDestroyed) {
		super.onStop(activityDestroyed);
	    // Empties the container so the next onStart can add the video surface again.
	    mRemoteVideoContainer.removeAllViews();
	}
	
	@Override
	public void onDestroy(boolean activityDestroyed) {
		super.onDestroy(activityDestroyed);
	}
	
    @Override    
    protected void applyViewProperties(int id){
    	// Only the remote video surface takes this branch; every other id goes to the base class
    	// unchanged.
    	if(id == R.id.remote_video_surface){

    		ViewProperties props = getPresenter().getViewProperties(id);
    		// The surface is set up before the render view is fetched, so props apply to the view
    		// now in use, and nothing is applied when it is null.
    		setupRemoteVideoSurface();

    		VideoRenderGLES20 vs = getRemoteVideoSurface();
    		if(vs!=null){
				props.apply(vs);			
    		}
    	}
    	else{
    		super.applyViewProperties(id);
		}
    }	
	
	@Override
	public ViewGroup getRemoteVideoContainer() {
		return mRemoteVideoContainer;
	}
	
	@Override
	public Class<Presenter> getPresenterClass() {
		return (Class<Presenter>) (Class) CallPipCoordinatorPresenter.class;
	}

	@Override
	public String getTitle() {
		return "REPORT THIS BUG!";
	}
	
	// ================================================
	// Flow manager implementation
	// ================================================
	
	
	@Override
	public INavigationFlow.NavigationProxy flow() {
		// A new proxy is built on each call, with this screen as its owner and null as its second
		// argument.
		return new INavigationFlow.NavigationProxy(this, null);
	}
	
	@Override
	public INavigationFlow.NavigationProxy flow(Bundle savedState) {
		// Wraps the same kind of fresh proxy and attaches the saved state bundle to it.
		return flow().withBundle(savedState);
	}

	@Override
	public Set<IScreenEnum> getVisibleScreens(){
		Set<IScreenEnum> result = new HashSet<IScreenEnum>();
		// The result is a HashSet, so if the descriptor equals the branded PIP entry, only one
		// element remains.
		result.add(mDescriptor);
		result.add(getScreenManager().getScreenBranding().brand(ECallScreenList.CALL_COORDINATOR_PIP));		
		return result;
	}

	@Override
	protected IScreenEnum getActiveScreen() {
		return null;
	}

	@Override
	protected void setActiveScreen(IScreenEnum newScreen) {
		
	}
	
	@Override
	public AbstractIntentHandler getIntentHandler() {
		return null;
	}
}
