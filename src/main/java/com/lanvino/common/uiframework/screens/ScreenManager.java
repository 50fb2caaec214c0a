/*
 * Hosts the screens of one activity: it creates them by reflection from descriptors, puts their
 * layouts into container views, and moves each one through CREATED, STARTED, RESUMED, PAUSED,
 * STOPPED and DESTROYED. A step happens only when the screen's own state allows it for the current
 * activity state and multi-window flag. Activity callbacks arrive through the onActivity* bridge
 * methods. These record the activity state and forward the event to the tracked screens, and the
 * lifecycle bridges handle the coordinator screen after the others. All screens live in one shared
 * collection that show, hide and the lifecycle methods read and change. The coordinator also
 * supplies default menus, key and back handling, and intent dispatch, and intents queued with
 * queuePendingIntent are replayed to it on resume.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.metrics.PerfLog;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.popups.ScreenHolder;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uireusable.ScreenPagerAdapter;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScreenManager
{
	/**
	 * Bundle key for a free-text origin that synchronousShow writes only into its debug and
	 * failure logs; when it is absent, the logs say "not provided".
	 */
	public final static     String KEY_ORIGIN           = "KEY_ORIGIN";
	/**
	 * Bundle key that, when true in the args given to show, makes transitionIn start the screen
	 * but skip the resume step.
	 */
	public final static     String KEY_SKIP_RESUME      = "KEY_SKIP_RESUME";
	/**
	 * Intent extra set to true on intents the coordinator's handler accepted; read back through
	 * hasHandledIntentFlag.
	 */
	private final static    String KEY_INTENT_HANDLED   = "KEY_INTENT_HANDLED";
	/**
	 * Bundle key that onActivitySavingState sets to true, so callers can tell through
	 * hasSavedStateFlag that the bundle went through this manager's save step.
	 */
	public final static     String KEY_SAVED_STATE      = "KEY_SAVED_STATE";
	/**
	 * Bundle key holding whether the activity was in multi-window mode when its state was saved;
	 * onActivityCreate reads it back into mWasMultiWindowState.
	 */
	public final static     String KEY_MULTI_WINDOW_FLAG = "KEY_MULTI_WINDOW_FLAG";

	/**
	 * Both multi-window flags are set only in onActivityCreate, and only when a saved state
	 * exists. Every transition check passes their OR to canTransitionTo.
	 */
	private boolean mIsMultiWindowState;
	private boolean mWasMultiWindowState;
	public static final String TRANSITION_TAG = "ScreenTransition";
	private final static String TAG = "ScreenManager";

	/**
	 * Held weakly so the manager does not keep the fragment manager alive; it is set in
	 * onActivityCreate and cleared by destroy.
	 */
	private WeakReference<FragmentManager> mSupportFragmentManager;

	private boolean mDestroyed = false;
	private IScreenBranding mScreenBranding;

	/**
	 * Last activity lifecycle state reported through the onActivity* bridge; every screen
	 * transition check is made against it.
	 */
	private EActivityState mActivityState = EActivityState.NONE;
	/**
	 * Most recently created screen that implements ICoordinator; it supplies default menus, intent
	 * handling, and key and back handling.
	 */
	private ICoordinator mCoordinator = null;
	/**
	 * Intents waiting for onActivityResume, handed out first in, first out.
	 */
	private Queue<Intent> mPendingIntents = new LinkedList<>();

	/**
	 * All screens the manager tracks, in insertion order. A concurrent queue's iterator is weakly
	 * consistent, so screens can be added or removed while a loop walks it without a
	 * ConcurrentModificationException.
	 */
	private Collection<AbstractScreen> mScreens = new ConcurrentLinkedQueue<>();
	/**
	 * Bound to the looper of the thread that builds the manager; show and hide post their work
	 * here, so it runs after the current message.
	 */
	private final Handler mHandler = new Handler();
	private final AbstractActivity mActivity;

	public ScreenManager(AbstractActivity activity) {
		Log.d(TAG, "Constructing ScreenManager");
		this.mActivity = activity;
		Log.d(TAG, "Constructed ScreenManager");
	}

	/**
	 * Marks the manager destroyed and drops the branding, the fragment manager, the screens and
	 * the queued intents. It calls no screen lifecycle callbacks.
	 */
	public void destroy() {
		Log.d(TAG, "Destroying ScreenManager");
		mDestroyed = true;
		mScreenBranding = null;
		mSupportFragmentManager = null;

		if(mScreens != null) {
			mScreens.clear();
			mScreens = null;
		}
		if(mPendingIntents != null) {
			mPendingIntents.clear();
			mPendingIntents = null;
		}
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}
	
	public EActivityState getActivityState() {
		return mActivityState;
	}
	
	public AbstractActivity getActivity() {
		return mActivity;
	}
	
	public void setScreenBranding(IScreenBranding screenBranding) {
		this.mScreenBranding = screenBranding;
	}
	
	public IScreenBranding getScreenBranding() {
		return mScreenBranding;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public FragmentManager getSupportFragmentManager() {
		return mSupportFragmentManager.get();
	}

	public boolean isMultiWindowState() {
		return mIsMultiWindowState;
	}

	public boolean wasMultiWindowState() {
		return mWasMultiWindowState;
	}

	/**
	 * Returns the coordinator when it also implements IDefaultMenuProvider, else null. Menu code
	 * calls it each time, so a newer coordinator takes effect at once.
	 */
	public IDefaultMenuProvider getDefaultMenuProvider()
	{
		if(mCoordinator instanceof IDefaultMenuProvider) {
			return (IDefaultMenuProvider) mCoordinator;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Offers the click to the screen first, then to the default menu provider. When the provider
	 * takes it and the activity is not finishing, every tracked screen posts a menu invalidation
	 * tagged MENU_INFLATION_UPDATE.
	 */
	public boolean onMenuItemClick(MenuItem item, final AbstractScreen screen) {
		boolean handled = screen.onMenuItemClick(item);
		
		if(handled) {
			Log.i(TAG, "MenuItem '" + item.getTitle() + "' click handled by the screen");
		}
		else if(getDefaultMenuProvider() != null && getDefaultMenuProvider().onMenuItemClick(item)) {
			handled = true;
			if(!mActivity.isFinishing()) {
				for(AbstractScreen s : mScreens) {
					s.postInvalidateMenu("MENU_INFLATION_UPDATE");
				}
			}
			Log.i(TAG, "MenuItem '" + item.getTitle() + "' click handled by the default menu provider");
		}
		else {
			Log.w(TAG, "MenuItem '" + item.getTitle() + "' click not handled");
		}
		
		return handled;
	}
	
	/**
	 * Rebuilds the menu from scratch: the default provider's items first (skipped for screens
	 * inside a dialog), then the screen's own menu unless its id is -1, then the trimming pass of
	 * updateMenuItems. Does nothing if the activity is missing or no longer living.
	 */
	public void inflateMenu(MenuInflater inflater, Menu menu, AbstractScreen screen, String converterName) {
		AbstractActivity activity = getActivity();
		if (activity == null || !AndroidUtils.isActivityLiving(activity)) {
			Log.w(TAG, "inflateMenu: Not inflating, activity finished or finishing");
			return;
		}

		// Cleared first so that inflating again does not stack duplicate items.
		menu.clear();

		if(!screen.isInsideDialog() && getDefaultMenuProvider() != null) {
			inflater.inflate(getDefaultMenuProvider().getMenuId(), menu);
		}

		int menuId = screen.getMenuId();
		if(menuId != -1) {
			inflater.inflate(menuId, menu);
		}

		updateMenuItems(menu, screen, converterName);
	}
	
	/**
	 * Lets the provider and then the screen hide or remove items. Each pass may only shrink the
	 * menu; in debug mode a pass that grows it throws, for example 5 items before and 6 after.
	 */
	public void updateMenuItems(Menu menu, AbstractScreen screen, String converterName) {
		if(getDefaultMenuProvider() != null) {
			int count1 = menu.size();
			getDefaultMenuProvider().updateMenuItems(menu, converterName);
			int count2 = menu.size();
			if (ClientConfig.get().isDebugMode() && count2 > count1) {
				throw new RuntimeException("Method updateMenuItems() should only remove or hide menu items, not add them.");
			}
		}
		
		// Counted again after the provider pass, so the screen's pass is judged on its own.
		int count1 = menu.size();
		screen.updateMenuItems(menu, converterName);
		screen.recolorMenuItems();
		int count2 = menu.size();

		// A menu that had items but lost all of them in the screen's pass is closed.
		if(count1 > 0 && count2 == 0) {
			menu.close();
		}

		if(ClientConfig.get().isDebugMode()) {
			if (count2 > count1) {
				throw new RuntimeException("Method #updateMenuItems() should only remove or hide menu items, not add them.\n");
			}
		}
	}

	/**
	 * Searches each tracked screen's layout in collection order and returns the first match, cast
	 * unchecked to the caller's type; a wrong type fails only where the caller uses the result.
	 * Returns null when no screen holds the id.
	 */
	public <T extends View> T findViewById(int id) {
		for(AbstractScreen screen : mScreens) {
			ViewGroup layout = screen.getLayout();
			if(layout != null) {
				View target = layout.findViewById(id);
				if(target != null) {
					@SuppressWarnings("unchecked")
					T result = (T) target;
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the tracked screen of the branded descriptor's class, or builds one. A new screen is
	 * made through its no-argument constructor and becomes the coordinator if it implements
	 * ICoordinator. It then gets its descriptor and parent and is prepared, and it is tracked and
	 * given onCreate only if it may move to CREATED. A screen that may not is still returned, but
	 * left untracked.
	 */
	public <T extends AbstractPresenter> AbstractScreen<T> getOrCreate(IScreenEnum screenDescriptor, Bundle args) {

		// Branding may swap the descriptor, so every later lookup and the class that gets built
		// use the branded one.
		screenDescriptor = mScreenBranding.brand(screenDescriptor);

		AbstractScreen<T> screen = getScreen(screenDescriptor);
		if(screen != null) {
			return screen;
		}
		else {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends AbstractScreen<T>> screenClass = (Class<? extends AbstractScreen<T>>) screenDescriptor.getScreenClass();
				Constructor<? extends AbstractScreen<T>> c = screenClass.getDeclaredConstructor();
				// Lets screen classes keep a non-public constructor.
				c.setAccessible(true);
				screen = c.newInstance();
				
				if(screen instanceof ICoordinator) {
					mCoordinator = (ICoordinator) screen;
				}
				screen.setDescriptor(screenDescriptor);
				screen.setParent(screenDescriptor.getParent());

				screen.prepare(this, BriaGraph.INSTANCE.getPresenterManager());

				boolean isInMultiWindowMode = mIsMultiWindowState || mWasMultiWindowState;

				if(screen.getState().canTransitionTo(AbstractScreen.EScreenState.CREATED, getActivityState(), isInMultiWindowMode)) {
					final AbstractScreen<T> final_screen = screen;
					final Bundle final_args = args;
					smartStateOkLog(screen.getName(), final_screen.getState(), AbstractScreen.EScreenState.CREATED, false);
					// Tracked before onCreate runs, so code inside onCreate can already find the
					// screen through getScreen or findScreenByName.
					mScreens.add(final_screen);
					executeAndMeasure(() -> final_screen.onCreate(final_args), final_screen.getName() + "#onCreate()");
					final_screen.setState(AbstractScreen.EScreenState.CREATED);
				}
				else {
					smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.CREATED);
				}
				
				return screen;

			} catch (final InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
				// Reflection failures are reported and rethrown wrapped in a RuntimeException; any
				// other throwable is reported and rethrown as it is.
				CrashInDebug.with(TAG, e);
				throw new RuntimeException(e);
			}
			catch (Throwable e) {
				CrashInDebug.with(TAG, e);
				throw e;
			}
		}
	}

	/**
	 * Finds a tracked screen whose class equals the branded descriptor's screen class exactly, so
	 * a subclass does not match. Branding is skipped when none is set, and the first match in
	 * collection order wins.
	 */
	@SuppressWarnings({"unchecked"})
	public <T extends AbstractPresenter> AbstractScreen<T> getScreen(IScreenEnum screenDescriptor) {
		Class<? extends AbstractScreen<T>> screenClass =
				(Class<? extends AbstractScreen<T>>)
						(mScreenBranding != null ? mScreenBranding.brand(screenDescriptor)
												 : screenDescriptor).getScreenClass();
		AbstractScreen<T> screen = null;
		for(AbstractScreen s : mScreens) {
			if(s.getClass().equals(screenClass)) {
				screen = s;
				break;
			}
		}
		return screen;
	}

	public ICoordinator getCoordinator() {
		return mCoordinator;
	}

	/**
	 * Linear search by screen name, which is also the tag that show writes on a container. Returns
	 * null when nothing matches or when destroy has released the screens.
	 */
	public AbstractScreen findScreenByName(String name)
	{
		AbstractScreen screen = null;

		if(mScreens != null)
		{
			for(AbstractScreen tmpScreen : mScreens)
			{
				if(tmpScreen.getName().equals(name))
				{
					screen = tmpScreen;
					break;
				}
			}
		}

		return screen;
	}

	/**
	 * Defers synchronousShow to the handler with no holder, so the screen appears after the
	 * current message finishes.
	 */
	public <T extends AbstractPresenter> void show(final IScreenEnum screenDescriptor, final ViewGroup container, Bundle args) {
		mHandler.post(() -> synchronousShow(screenDescriptor, container, null, args));
	}

	/**
	 * Shows a screen in a container whose tag records the name of the screen it holds. Creates or
	 * reuses the screen, attaches its holder, settles whatever the container held, installs the
	 * layout at full size, tags the container, then starts and resumes the screen. The holder may
	 * only be null, a ScreenHolderDialog or a ScreenPagerAdapter.
	 */
	public <T extends AbstractPresenter> void synchronousShow(final IScreenEnum screenDescriptor, final ViewGroup container, final ScreenHolder holder, Bundle args) {
		String origin = "not provided";
		if (args != null) {
			origin = args.getString(KEY_ORIGIN, "not provided");
		}

		final AbstractScreen<T> screen = getOrCreate(screenDescriptor, args);
		if (holder instanceof ScreenHolderDialog) {
			screen.setScreenHolderDialog((ScreenHolderDialog) holder);
		}
		else if (holder instanceof ScreenPagerAdapter) {
			screen.setScreenHolderPager((ScreenPagerAdapter) holder);
		}
		else if (holder != null) {
			throw new InvalidParameterException("You can't send any other types of objects but ScreenHolderDialog and ScreenPagerAdapter here.");
		}

		try
		{
			if (ClientConfig.get().isDebugMode()) {
				Log.d(TAG, "Showing screen " + screenDescriptor.name() + " into container " + container + ". Origin is " + origin);
			}

			// The previous screen in this container is found by its tag. String.valueOf turns an
			// untagged container into the text "null", which matches only a screen of that name.
			String containerScreenName = String.valueOf(container.getTag());
			if (containerScreenName != null) {
				AbstractScreen containerScreen = findScreenByName(containerScreenName);
				if (containerScreen != null) {
					// Any state other than CREATED means getOrCreate returned an existing screen.
					// If that screen is the one already shown, it only gets onNewConfig and the
					// method returns with layout and tag untouched; otherwise the old screen is
					// hidden now.
					if (screen.getState() != AbstractScreen.EScreenState.CREATED) {
						if (screen.getName().equals(containerScreenName)) {
							screen.onNewConfig(args);
							return;
						}
						else {
							synchronousHide(containerScreen, container);
						}
					}
					else {
						// A freshly created screen replaces the old one, which is paused, stopped
						// and destroyed here; its views leave in removeAllViews below.
						if (!screen.getName().equals(containerScreenName))  transitionOut(containerScreen);
					}
					// The old screen stops being tracked in both branches, so a later show of it
					// builds a new instance.
					mScreens.remove(containerScreen);
				}
			}

			container.removeAllViews();

			// A view can have only one parent, so the layout is detached from wherever it was
			// before it is added here.
			if (screen.getLayout().getParent() != null)
				((ViewGroup) screen.getLayout().getParent()).removeView(screen.getLayout());

			container.addView(screen.getLayout(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			container.setTag(screen.getName());

			transitionIn(screen, args);
		}
		catch (Throwable e)
		{
			// Logs the screen class with the container and origin, then rethrows the same error.
			String screenName = "Could not show 'unknown' screen";
			try {
				screenName = "Could not show screen " + screen.getClass().getSimpleName();
			}
			catch (Exception e2) {}

			Log.fail(TAG, screenName + " into container " + container + ". Origin is " + origin, e);
			throw e;
		}
	}

	/**
	 * Hides whatever the container holds. A tracked screen is taken down on a later handler
	 * message; an unknown tag clears the container and its tag at once.
	 */
	public void hide(ViewGroup container) {
		String containerScreenName = String.valueOf(container.getTag());
		AbstractScreen containerScreen = findScreenByName(containerScreenName);
		
		if(containerScreen != null) {
			hide(containerScreen, container);
		}
		else {
			if (ClientConfig.get().isDebugMode()) {
				Log.d(TAG, "Hiding everything from container " + container);
			}

			container.removeAllViews();
			container.setTag(null);
		}
	}

	/**
	 * Defers synchronousHide to the handler.
	 */
	public <T extends AbstractPresenter> void hide(final AbstractScreen<T> screen, final ViewGroup container) {
		mHandler.post(() -> synchronousHide(screen, container));
	}
	
	/**
	 * Acts only if the screen's layout is still a direct child of this container, and otherwise
	 * does nothing. The order is: pause, stop and destroy through transitionOut, detach the
	 * layout, clear the container and its tag, then stop tracking the screen.
	 */
	public <T extends AbstractPresenter> void synchronousHide(final AbstractScreen<T> screen, final ViewGroup container) {
		try
		{
			if (screen.getLayout().getParent() == container)
			{
				if (ClientConfig.get().isDebugMode()) {
					Log.d(TAG, "Hiding screen " + screen.getName() + " from container " + container );
				}

				transitionOut(screen);

				if (screen.getLayout().getParent() != null)
					((ViewGroup) screen.getLayout().getParent()).removeView(screen.getLayout());

				container.removeAllViews();
				container.setTag(null);

				mScreens.remove(screen);
			}
		}
		catch (Throwable e)
		{
			String screenName = "Could not hide screen " + screen.getClass().getSimpleName();

			Log.fail(TAG, screenName + " from container " + container, e);
			throw e;
		}
	}

	/**
	 * Moves a screen to STARTED if allowed, then asks for RESUMED unless the args carry
	 * KEY_SKIP_RESUME as true. The resume goes through resumeScreen, which looks the screen up
	 * again by descriptor and makes its own transition check.
	 */
	private <T extends AbstractPresenter>void transitionIn(AbstractScreen<T> screen, Bundle args) {
		boolean isInMultiWindowMode = mIsMultiWindowState || mWasMultiWindowState;

		if(screen.getState().canTransitionTo(AbstractScreen.EScreenState.STARTED, getActivityState(), isInMultiWindowMode)) {
			smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STARTED, false);
			screen.onStart(args);
			screen.setState(AbstractScreen.EScreenState.STARTED);
		}
		else {
			smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STARTED);
		}

		if (args == null || !args.getBoolean(KEY_SKIP_RESUME, false)) {
			resumeScreen(screen.getDescriptor(), false);
		}
	}

	/**
	 * Pauses, stops and destroys the screen in that order. Each step is checked on its own, and a
	 * refused step leaves the state unchanged; for example, a screen that cannot pause is asked
	 * about STOPPED from its old state.
	 */
	private void transitionOut(AbstractScreen screen) {
		pauseScreen(screen.getDescriptor(), false);

		boolean isInMultiWindowMode = mIsMultiWindowState || mWasMultiWindowState;

		if(screen.getState().canTransitionTo(AbstractScreen.EScreenState.STOPPED, getActivityState(), isInMultiWindowMode)) {
			smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STOPPED, false);
			screen.onStop(false);
			screen.setState(AbstractScreen.EScreenState.STOPPED);
		}
		else {
			smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STOPPED);
		}

		if(screen.getState().canTransitionTo(AbstractScreen.EScreenState.DESTROYED, getActivityState(), isInMultiWindowMode)) {
			smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.DESTROYED, false);
			screen.onDestroy(false);
			screen.setState(AbstractScreen.EScreenState.DESTROYED);
		}
		else {
			smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.DESTROYED);
		}
	}

	/**
	 * Resumes the tracked screen for this descriptor when its state allows; byAndroid changes only
	 * the log text. A null descriptor or an untracked screen is logged and ignored.
	 */
	public void resumeScreen(IScreenEnum screenDescriptor, boolean byAndroid) {
		if(screenDescriptor == null)
		{
			Log.e(TAG, "Cannot resume a screen associated with a null-screen descriptor");
			return;
		}

		final AbstractScreen screen = getScreen(screenDescriptor);
		if (screen == null) {
			Log.e(TAG, "Cannot resume a missing screen: " + screenDescriptor + ", activity state: " + mActivityState);
			return;
		}

		boolean isInMultiWindowMode = mIsMultiWindowState || mWasMultiWindowState;
		if(screen.getState().canTransitionTo(AbstractScreen.EScreenState.RESUMED, getActivityState(), isInMultiWindowMode)) {
			smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.RESUMED, byAndroid);
			executeAndMeasure(screen::onResume, screen.getName() + "#onResume()");
			screen.setState(AbstractScreen.EScreenState.RESUMED);
		}
		else {
			smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.RESUMED);
		}
	}

	/**
	 * Same lookup and checks as resumeScreen; onPause receives true when the activity is missing
	 * or finishing.
	 */
	public void pauseScreen(IScreenEnum screenDescriptor, boolean byAndroid) {
		if(screenDescriptor == null)
		{
			Log.e(TAG, "Cannot pause a screen associated with a null-screen descriptor");
			return;
		}

		final AbstractScreen screen = getScreen(screenDescriptor);
		if (screen == null) {
			Log.e(TAG, "Cannot pause a missing screen: " + screenDescriptor + ", activity state: " + mActivityState);
			return;
		}

		boolean isInMultiWindowMode = mIsMultiWindowState || mWasMultiWindowState;
		if(screen.getState().canTransitionTo(AbstractScreen.EScreenState.PAUSED, getActivityState(), isInMultiWindowMode)) {
			smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.PAUSED, byAndroid);
			executeAndMeasure(() -> screen.onPause(getActivity() == null || getActivity().isFinishing()),
					screen.getName() + "#onPause()");
			screen.setState(AbstractScreen.EScreenState.PAUSED);
		}
		else {
			smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.PAUSED);
		}
	}

	/**
	 * Method will calculate hierarchical level (nesting level) for any screen.
	 * Note: it allows to know how deep hierarchical 'jump' we are making from the unknown to the unknown child.
	 * There is no child relationship check here, only the level calculation by searching upwards.
	 */
	public int getHierarchyLevel(IScreenEnum screen) {
		// Counts the branded chain of parents: null is 0 and a screen without a parent is 1, so C
		// under B under A gives 3. Branding is applied again at each level.
		if(screen == null) {
			return 0;
		}
		else {
			screen = mScreenBranding.brand(screen);
			return getHierarchyLevel(screen.getParent()) + 1;
		}
	}

	/**
	 * False for a null descriptor or a screen that is not tracked; otherwise the screen decides.
	 */
	public boolean shouldStayUnderKeyboard(IScreenEnum screenDescriptor) {
		if(screenDescriptor == null)
		{
			return false;
		}

		final AbstractScreen screen = getScreen(screenDescriptor);
		return (screen != null && screen.shouldStayUnderKeyboard());
	}
	
	public void queuePendingIntent(Intent intent) {
		mPendingIntents.add(intent);
	}
	
	/**
	 * Returns null instead of throwing when the queue is empty.
	 */
	public Intent dequeuePendingIntent() {
		return mPendingIntents.isEmpty() ? null : mPendingIntents.remove();
	}

	/**
	 * The coordinator sees the key first, then each other visible screen in collection order until
	 * one consumes it. The cast holds because mCoordinator is only ever set to a screen built by
	 * getOrCreate.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AbstractScreen coordinator = (AbstractScreen) mCoordinator;
		if(coordinator != null && coordinator.onKeyDown(keyCode, event)) {
			return true;
		}
		
		for(AbstractScreen screen : mScreens) {
			if(screen != coordinator && screen.isVisible()) {
				if(screen.onKeyDown(keyCode, event)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs the callback on the caller's thread inside a PerfLog trace named after it, for example
	 * Home#onResume().
	 */
	private void executeAndMeasure(Runnable function, String traceName) {
		final PerfLog.Trace liveTrace = PerfLog.INSTANCE.startTrace(traceName);
		function.run();
		liveTrace.stop();
	}

	private void smartStateOkLog(String screenName, AbstractScreen.EScreenState fromState, AbstractScreen.EScreenState toState, boolean fromAndroid) {
		// Debug builds only; it logs, for example, "Transitioning screen Home from STARTED to
		// RESUMED, by activity".
		if(ClientConfig.get().isDebugMode()) {
			String legend = String.format("Transitioning screen %s from %s to %s", screenName, fromState.name(), toState.name());
			Log.d(TRANSITION_TAG, legend + ", " + (fromAndroid ? "" : "not ") + "by activity");
		}
	}

	private void smartStateFailLog(String screenName, AbstractScreen.EScreenState fromState, AbstractScreen.EScreenState toState) {
		if(ClientConfig.get().isDebugMode()) {
			String legend = String.format("Won't transition screen %s from %s to %s", screenName, fromState.name(), toState.name());
			Log.d(TRANSITION_TAG, legend);
		}
	}

	private boolean hasMultiWindowFlag(Bundle outState) {
		return outState.getBoolean(KEY_MULTI_WINDOW_FLAG, false);
	}

	private void setMultiWindowFlag(Bundle outState, boolean flag) {
		outState.putBoolean(KEY_MULTI_WINDOW_FLAG, flag);
	}

	private void setStateSavedFlag(Bundle outState, boolean isSaved) {
		outState.putBoolean(KEY_SAVED_STATE, isSaved);
	}

	/**
	 * Null-safe; true only when the bundle carries KEY_SAVED_STATE as true, as
	 * onActivitySavingState writes it.
	 */
	public static boolean hasSavedStateFlag(Bundle savedInstanceState) {
		return savedInstanceState != null && savedInstanceState.getBoolean(KEY_SAVED_STATE, false);
	}

	/**
	 * Null-safe; true only when the intent carries the handled extra set by setHandledIntentFlag.
	 */
	public static boolean hasHandledIntentFlag(Intent intent) {
		return intent != null && intent.getBooleanExtra(KEY_INTENT_HANDLED, false);
	}

	private static void setHandledIntentFlag(Intent intent) {
		if (intent != null) {
			intent.putExtra(KEY_INTENT_HANDLED, true);
		}
	}

	/* Activity lifecycle related */
	// Bridge for the activity lifecycle

	public void onActivityCreate(final AbstractActivity activity, Bundle savedState) {
		// Screens are not touched here. Only the activity state and the fragment manager are
		// recorded, plus, when recreating from a saved bundle, the current and saved multi-window
		// flags.
		mActivityState = EActivityState.CREATED;
		mSupportFragmentManager = new WeakReference<>(activity.getSupportFragmentManager());

		if (savedState != null) {
			mIsMultiWindowState = AndroidUtils.isInMultiWindowMode(activity);
			mWasMultiWindowState = hasMultiWindowFlag(savedState);
		}

		// Coordinator is handled in first onActivityStart
	}

	public void onActivityStart(final AbstractActivity activity, Bundle savedState) {
		boolean isInMultiWindowMode = mIsMultiWindowState || mWasMultiWindowState;
		mActivityState = EActivityState.STARTED;
		// With no saved state, screens start with a copy of the launching intent's extras instead,
		// so they can read the launch arguments without writing into the intent's own bundle.
		final Bundle finalSavedState = savedState == null && activity.getIntent() != null
									&& activity.getIntent().getExtras() != null
										? new Bundle(activity.getIntent().getExtras())
										: savedState;

		// Non-coordinator screens start first and the coordinator last. If several tracked screens
		// implement ICoordinator, only the last one found is started here and the others are
		// skipped.
		AbstractScreen coordinator = null;
		for(AbstractScreen screen : mScreens) {
			if(screen instanceof ICoordinator) {
				coordinator = screen;
			}
			else {
				if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.STARTED, getActivityState(), isInMultiWindowMode)) {
					smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STARTED, true);
					final AbstractScreen final_screen = screen;
					executeAndMeasure(() -> final_screen.onStart(finalSavedState), screen.getName() + "#onStart()");
					screen.setState(AbstractScreen.EScreenState.STARTED);
				}
				else {
					smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STARTED);
				}
			}
		}
		if (coordinator != null) {
			final AbstractScreen final_coordinator = coordinator;
			if (coordinator.getState().canTransitionTo(AbstractScreen.EScreenState.STARTED, getActivityState(), isInMultiWindowMode)) {
				smartStateOkLog(coordinator.getName(), coordinator.getState(), AbstractScreen.EScreenState.STARTED, true);
				executeAndMeasure(() -> final_coordinator.onStart(finalSavedState), coordinator.getName() + "#onStart()");
				coordinator.setState(AbstractScreen.EScreenState.STARTED);
			}
			else {
				smartStateFailLog(coordinator.getName(), coordinator.getState(), AbstractScreen.EScreenState.STARTED);
			}
		}
		else {
			Log.w(TAG, "Coordinator is null?");
		}
	}

	public void onActivityResume(final AbstractActivity _Activity) {
		// Screens inside a pager are not resumed here; only the other screens are, and then the
		// coordinator.
		mActivityState = EActivityState.RESUMED;
		AbstractScreen coordinator = null;
		for (AbstractScreen screen : mScreens){
			if (screen instanceof ICoordinator) {
				coordinator = screen;
			} else {
				if (!screen.isInsidePager()) {
					resumeScreen(screen.getDescriptor(), true);
				}
			}
		}

		if (coordinator != null) {
			resumeScreen(coordinator.getDescriptor(), true);
		}
		else {
			Log.w(TAG, "Coordinator is null?");
		}

		// Replays queued intents to the coordinator's handler and marks each accepted one. Nothing
		// is replayed while there is no handler, and the intents stay queued.
		final AbstractIntentHandler intentHandler = mCoordinator != null ? mCoordinator.getIntentHandler() : null;
		if (intentHandler != null) {
			Intent pendingIntent = dequeuePendingIntent();
			while (pendingIntent != null) {
				boolean handled = intentHandler.handle(pendingIntent);
				if (handled) {
					setHandledIntentFlag(pendingIntent);
				}
				Log.i(TAG, "Pending intent " + String.valueOf(pendingIntent) + (handled ? "" : "not ") + "handled");

				// If the next intent dequeued equals the one just handled, the handler put it
				// back. It is requeued and the loop stops instead of spinning forever.
				Intent dequeueAgain = dequeuePendingIntent();
				if (pendingIntent.equals(dequeueAgain)) {
					Log.e(TAG, "mActivityState = " + mActivityState.name() + "; intentHandler = " + intentHandler);
					CrashInDebug.with(TAG, "Coordinator is not handling Intents!");
					queuePendingIntent(dequeueAgain);
					break;
				}

				pendingIntent = dequeueAgain;
			}
		}
	}

	public void onActivityPause(final AbstractActivity activity) {
		// Pauses the non-coordinator screens first, pager screens included, then the coordinator.
		mActivityState = EActivityState.PAUSED;
		AbstractScreen coordinator = null;
		for (AbstractScreen screen : mScreens) {
			if (screen instanceof ICoordinator) {
				coordinator = screen;
			} else {
				pauseScreen(screen.getDescriptor(), true);
			}
		}

		if(coordinator != null) {
			pauseScreen(coordinator.getDescriptor(), true);
		}
		else {
			Log.w(TAG, "Coordinator is null?");
		}
	}

	public void onActivityStop(final AbstractActivity activity, final boolean finishing) {
		// Stops the screens and then the coordinator, passing finishing to each onStop.
		boolean isInMultiWindowMode = mIsMultiWindowState || mWasMultiWindowState;
		mActivityState = EActivityState.STOPPED;
		
		AbstractScreen coordinator = null;
		for(AbstractScreen screen : mScreens)
		{
			if (screen instanceof ICoordinator) {
				coordinator = screen;
			} else {
				if(screen.getState().canTransitionTo(AbstractScreen.EScreenState.STOPPED, getActivityState(), isInMultiWindowMode)) {
					smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STOPPED, true);
					final AbstractScreen final_screen = screen;
					executeAndMeasure(() -> final_screen.onStop(finishing), screen.getName() + "#onStop()");
					screen.setState(AbstractScreen.EScreenState.STOPPED);
				} else {
					smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STOPPED);
				}
			}
		}

		if(coordinator != null) {
			final AbstractScreen final_coordinator = coordinator;
			if(coordinator.getState().canTransitionTo(AbstractScreen.EScreenState.STOPPED, getActivityState(), isInMultiWindowMode)) {
				smartStateOkLog(coordinator.getName(), coordinator.getState(), AbstractScreen.EScreenState.STOPPED, true);
				executeAndMeasure(() -> final_coordinator.onStop(finishing), coordinator.getName() + "#onStop()");
				coordinator.setState(AbstractScreen.EScreenState.STOPPED);
			}
			else {
				smartStateFailLog(coordinator.getName(), coordinator.getState(), AbstractScreen.EScreenState.STOPPED);
			}
		}
		else {
			Log.w(TAG, "Coordinator is null?");
		}
	}

	public void onActivityDestroy(final AbstractActivity activity, final boolean finishing) {
		// Destroys the screens and then the coordinator, passing finishing to each one; the
		// screens stay tracked until endLifecycle or destroy.
		boolean isInMultiWindowMode = mIsMultiWindowState || mWasMultiWindowState;
		mActivityState = EActivityState.DESTROYED;

		AbstractScreen coordinator = null;
		for(AbstractScreen screen : mScreens)
		{
			if (screen instanceof ICoordinator) {
				coordinator = screen;
			} else {
				if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.DESTROYED, getActivityState(), isInMultiWindowMode)) {
					smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.DESTROYED, true);
					final AbstractScreen final_screen = screen;
					executeAndMeasure(() -> final_screen.onDestroy(finishing), screen.getName() + "#onDestroy()");
					screen.setState(AbstractScreen.EScreenState.DESTROYED);
				} else {
					smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.DESTROYED);
				}
			}
		}

		if(coordinator != null) {
			final AbstractScreen final_coordinator = coordinator;
			if(coordinator.getState().canTransitionTo(AbstractScreen.EScreenState.DESTROYED, getActivityState(), isInMultiWindowMode)) {
				smartStateOkLog(coordinator.getName(), coordinator.getState(), AbstractScreen.EScreenState.DESTROYED, true);
				executeAndMeasure(() -> final_coordinator.onDestroy(finishing), coordinator.getName() + "#onDestroy()");
				coordinator.setState(AbstractScreen.EScreenState.DESTROYED);
			}
			else {
				smartStateFailLog(coordinator.getName(), coordinator.getState(), AbstractScreen.EScreenState.DESTROYED);
			}
		}
		else {
			Log.w(TAG, "Coordinator is null?");
		}
	}

	/**
	 * Lets each screen write into the one shared bundle, coordinator last, so screens must use
	 * distinct keys. Afterwards it records the current multi-window flag and the saved marker.
	 */
	public void onActivitySavingState(final Bundle outState) {

		AbstractScreen coordinator = null;
		for(AbstractScreen screen : mScreens)
		{
			if(screen instanceof ICoordinator) {
				coordinator = screen;
			}
			else {
				final AbstractScreen final_screen = screen;
				executeAndMeasure(() -> final_screen.onSaveState(outState), screen.getName() + "#onSaveState()");
			}
		}

		if(coordinator != null) {
			final AbstractScreen final_coordinator = coordinator;
			executeAndMeasure(() -> final_coordinator.onSaveState(outState), coordinator.getName() + "#onSaveState()");
		}

		setMultiWindowFlag(outState, mIsMultiWindowState);
		setStateSavedFlag(outState, true);
	}

	/**
	 * Restores only the screens that report their state as not yet restored, coordinator last.
	 */
	public void onActivityRestoringState(final Bundle savedState) {
		AbstractScreen coordinator = null;
		for(AbstractScreen screen : mScreens)
		{
			if (screen instanceof ICoordinator) {
				coordinator = screen;
			}
			else {
				if (!screen.isStateRestored()) {
                    final AbstractScreen final_screen = screen;
                    executeAndMeasure(() -> final_screen.onRestoreState(savedState), screen.getName() + "#onRestoreState()");
                }
			}
		}

		if (coordinator != null && !coordinator.isStateRestored()) {
            final AbstractScreen final_coordinator = coordinator;
            executeAndMeasure(() -> final_coordinator.onRestoreState(savedState), coordinator.getName() + "#onRestoreState()");
        }
	}

	/**
	 * Notifies screens that are resumed or visible, and either condition is enough.
	 */
	public void onSoftKeyboardOpen(int height) {
		Log.i(TAG, "Soft keyboard opened on @" + mActivity.refId() + ", height: " + height);

		final Iterator<AbstractScreen> screens = mScreens.iterator();
		while (screens.hasNext()) {
			final AbstractScreen screen = screens.next();

			if (screen.getState() == AbstractScreen.EScreenState.RESUMED || screen.isVisible()) {
				screen.onSoftKeyboardOpen(height);
			}
		}
	}

	public void onSoftKeyboardClosed() {
		// Unlike the open path, a missing activity throws here.
		if (getActivity() == null) {
			throw new RuntimeException("Keyboard closed but no activity?");
		}

		Log.i(TAG, "Soft keyboard closed on @" + mActivity.refId());

		Iterator<AbstractScreen> screens = mScreens.iterator();
		while (screens.hasNext()) {
			AbstractScreen screen = screens.next();

			if (screen.getState() == AbstractScreen.EScreenState.RESUMED || screen.isVisible()) {
				screen.onSoftKeyboardClosed();
			}
		}
	}

	/**
	 * Forgets all screens without calling their lifecycle callbacks, and drops every show or hide
	 * still posted to the handler, because a null token removes all callbacks and messages.
	 */
	public void endLifecycle() {
		mScreens.clear();
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Using this method the Activity lets all shown Screen to react on a permission result
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Every tracked screen gets the result whatever its state, each timed separately.
		for(AbstractScreen screen: mScreens)
		{
			final AbstractScreen final_screen = screen;
			executeAndMeasure(() -> final_screen.onRequestPermissionsResult(requestCode, permissions, grantResults),
					screen.getName() + "#onRequestPermissionsResult()");
		}
	}

	/**
	 * Sent to all tracked screens and traced under the name #onExplanationDialogResult().
	 */
	public void explanationDialogCancelled(int requestCode)
	{
		for(AbstractScreen screen: mScreens)
		{
			final AbstractScreen final_screen = screen;
			executeAndMeasure(() -> final_screen.explanationDialogCancelled(requestCode),
					screen.getName() + "#onExplanationDialogResult()");
		}
	}

	/**
	 * Sent to every tracked screen, each timed separately.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		for(AbstractScreen screen: mScreens) {
			final AbstractScreen final_screen = screen;
			executeAndMeasure(() -> final_screen.onActivityResult(activity, requestCode, resultCode, data),
					screen.getName() + "#onActivityResult()");
		}
	}

	/**
	 * Forwarded untimed to every tracked screen, whatever its state.
	 */
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		for(AbstractScreen screen: mScreens) {
			screen.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		}
	}

	public void onUserLeaveHint() {
		for(AbstractScreen screen: mScreens) {
			screen.onUserLeaveHint();
		}
	}

	/**
	 * Only the coordinator handles back, called with false; returns false when there is no
	 * coordinator.
	 */
	public boolean onBackBackPressed() {
		AbstractScreen coordinator = (AbstractScreen) mCoordinator;
		return coordinator != null && coordinator.onBackPressed(false);
	}

	/**
	 * Handles the intent now rather than queueing it. With no coordinator or no handler, it is
	 * only logged as not handled.
	 */
	public void handleIntent(Intent intent) {
		final AbstractIntentHandler intentHandler = mCoordinator != null ? mCoordinator.getIntentHandler() : null;
		boolean handled = false;
		if (intentHandler != null) {
			handled = intentHandler.handle(intent);
			if (handled) {
				setHandledIntentFlag(intent);
			}
		}
		Log.i(TAG, "Intent " + String.valueOf(intent) + (handled ? "" : "not ") + "handled");
	}
}
