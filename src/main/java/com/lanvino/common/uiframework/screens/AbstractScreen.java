/*
 * Base class for one screen: a unit of UI with its own inflated layout, toolbar and presenter,
 * driven by the hosting activity through onCreate, onStart, onResume, onPause, onSaveState, onStop
 * and onDestroy once prepare has bound it to a ScreenManager and PresenterManager. Layout, menu
 * and view injection come from class annotations read in prepare. The presenter is looked up by
 * class and descriptor and reaches the screen through onPresenterEvent and through color and
 * permission-request observers held between start and stop. Dialogs are tracked by integer id:
 * their data is cached in UiStorage, they are hidden and reopened across stop and start, and their
 * ids go into the saved state so a recreated screen can show them again. Screens exchange Bundles
 * or objects through the ScreenManager, and a screen hosted in a ScreenHolderDialog publishes its
 * result back to the screen that opened the dialog.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.collection.ArraySet;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;

import com.lanvino.common.R;
import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.metrics.PerfLog;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.glide.GlideApp;
import com.lanvino.common.modules.glide.GlideRequests;
import com.lanvino.common.permission.IPermissionExplanationCallback;
import com.lanvino.common.permission.PermissionExplanationDialogBuilder;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.rx.GenericSignal;
import com.lanvino.common.ui.CreateDialogThreadCheck;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.InjectByName;
import com.lanvino.common.uiframework.branding.ColorToolbar;
import com.lanvino.common.uiframework.branding.ColorToolbarImpl;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.DialogDescriptor;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IColorChangedObserver;
import com.lanvino.common.uiframework.presenters.IPresenterObserver;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.uireusable.ScreenPagerAdapter;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.OverlayStorageKey;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.StringUtils;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.kotlin.ListUtils;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.processors.FlowableProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Presenter is the concrete presenter type that getPresenter returns, and subclasses name its
 * class in getPresenterClass. Because the class implements the click, long-click, popup-menu,
 * permission-result and color-change interfaces itself, a subclass can register this object
 * directly as any of those listeners.
 */
public abstract class AbstractScreen<Presenter extends AbstractPresenter> implements IScreenActions, IPresenterObserver, PopupMenu.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, ActivityCompat.OnRequestPermissionsResultCallback, IPermissionExplanationCallback, IColorChangedObserver {

    /**
     * Inflation type for a full menu build, used by onCreate. The string is only passed through to
     * ScreenManager.inflateMenu, which decides what it means. invalidateMenu() with no argument
     * passes an empty string instead.
     */
    protected static final String MENU_INFLATION_NORMAL = "MENU_INFLATION_NORMAL";
    /**
     * Alternative inflation type that callers can hand to invalidateMenu or postInvalidateMenu.
     * How it differs from the normal type is settled by ScreenManager.inflateMenu and
     * updateMenuItems, not here.
     */
    protected static final String MENU_INFLATION_UPDATE = "MENU_INFLATION_UPDATE";

    private static final String TAG = "AbstractScreen";

    /**
     * Set in prepare. Every call that reaches the activity, the coordinator, other screens or the
     * handler goes through it, so those calls fail if they run before prepare.
     */
    protected ScreenManager mScreenManager;
    protected PresenterManager mPresenterManager;
    /**
     * Taken from the ScreenManager in prepare. Both post overloads and both removeCallbacks
     * overloads use this handler.
     */
    protected Handler mHandler;
    /**
     * Null until setDescriptor copies the descriptor's name. Until then getName falls back to the
     * simple class name, while equals compares this field directly.
     */
    protected String mName;
    protected PopupMenu mPopupMenu;
    private ScreenPagerAdapter mScreenHolderPager;

    /**
     * Filled in onCreate from the tablet check, and reads false before that.
     */
    private boolean mTabletMode;
    private boolean mInsideCallScreen;
    private boolean mIsStateRestored;
    private ScreenHolderDialog mScreenHolderDialog;

    /**
     * Set to true in onSaveState and back to false in onPause. onCreate reads it once before
     * overwriting it from the saved bundle.
     */
    private boolean mHasSavedState;
    /**
     * When true, recolorAll moves from onStart to onResume. onCreate sets it for a restored screen
     * while multi-window mode is, or was, active.
     */
    private boolean mDelayedColoring;

    /**
     * Read from the saved bundle in onCreate. When true, updateUpNavigation removes the up icon
     * even if the screen has a parent.
     */
    protected boolean mIgnoreUpButton;
    protected boolean mStayUnderKeyboard;
    /**
     * The key is suffixed to getName() so several screens can keep their toolbar state in one
     * saved bundle without clashing. For example, a screen named Chat stores it under
     * ChatKEY_TOOLBAR_STATE.
     */
    private static final String KEY_TOOLBAR_STATE = "KEY_TOOLBAR_STATE";
    /**
     * Bundle keys that showScreenForResult and createDialog use to pass along the screen enum to
     * host in a dialog and, optionally, the ScreenHolderDialog type.
     */
    private static final String KEY_RESULT_SCREEN = "KEY_RESULT_SCREEN";
    private static final String KEY_RESULT_SCREEN_CONFIG = "KEY_RESULT_SCREEN_CONFIG";
    private static final String KEY_RESULT_SCREEN_UI_TYPE = "KEY_RESULT_SCREEN_UI_TYPE";

    /**
     * The screen's identity. It keys the presenter lookup, is sent as the sender of outgoing
     * messages, and becomes the result destination of any dialog-for-result this screen opens.
     */
    protected IScreenEnum mDescriptor;
    /**
     * When null, updateUpNavigation shows no up icon.
     */
    protected IScreenEnum mParent;
    /**
     * -1 when the class carries no menu annotation.
     */
    protected int mMenuId;
    /**
     * Root view inflated in prepare from the layout annotation. It stays null for a class without
     * one, and then getToolbar and getOptionsMenu return null.
     */
    protected ViewGroup mLayout;

    /**
     * The annotations make AnnotationParser inject this view by name and recolor it with the
     * navigation-bar color setting. If injection leaves it null, getToolbar looks it up by id.
     */
    @InjectByName("screen_toolbar_left")
    @ColorToolbar(ESetting.ColorNavBar)
    protected Toolbar mToolbar;

    /**
     * Holds the subscriptions that belong to the started period. onStop clears it, which disposes
     * them but leaves the container usable for the next start.
     */
    protected CompositeDisposable mStartStopDisposables = new CompositeDisposable();

    // Id -> View
    protected SparseArray<View> mInjectedViews = new SparseArray<>();
    /**
     * Open dialogs keyed by the id passed to showDialog, one entry per id, so showDialog refuses
     * an id that is already present. Entries leave through dismissDialog, onDialogDismissed,
     * hideDialogs or dismissDialogs.
     */
    protected SparseArray<DialogDescriptor> mDialogs = new SparseArray<>();
    /**
     * Every runnable handed to post is remembered here so removeCallbacks() can cancel any still
     * pending in onDestroy. The synchronized wrapper lets callers post from other threads.
     */
    protected Set<Runnable> mScheduledTasks = Collections.synchronizedSet(new ArraySet<>());

    /**
     * Starts as NONE and changes only through setState. EScreenState.canTransitionTo describes
     * which moves between states are valid.
     */
    protected EScreenState mScreenState = EScreenState.NONE;

    /**
     * Bundle keys that onCreate reads from the saved state. Both flags default to false when the
     * key is absent.
     */
    public static final String INSIDE_CALL_SCREEN = "INSIDE_CALL_SCREEN";
    public static final String IGNORE_UP_BUTTON = "IGNORE_UP_BUTTON";

    /**
     * Minimum gap, in milliseconds, between two Wi-Fi warnings. It is measured against the static
     * mPreviousShowTime.
     */
    private static final int SHOW_WI_FI_WARNING_WINDOW = 5000;// ms
    /**
     * Dialog ids handled by the base createDialog. Any other id falls through to null unless a
     * subclass override builds it.
     */
    protected static final int DIALOG_SCREEN_FOR_RESULT = 0xDDD001; // 14536705
    protected static final int DIALOG_PERMISSIONS_EXPLANATION = 0xDDD002;
    protected static final int DIALOG_WIFI_WARNING = 0xDDD003;
    /**
     * Bundle key for the list of OverlayStorageKey entries. storePersistentDialogIds writes the
     * list and showPersistentDialogs reads it.
     */
    protected static final String KEY_DIALOG_IDS = "KEY_DIALOG_IDS";
    /**
     * Emits a signal each time updateMenuItems runs. Because it is a BehaviorProcessor seeded with
     * one signal, a new subscriber receives a signal immediately, and toSerialized allows onNext
     * to be called from more than one thread.
     */
    private FlowableProcessor<GenericSignal> mMenuUpdateProcessor = BehaviorProcessor.createDefault(GenericSignal.INSTANCE).toSerialized();

    /**
     * Forwards the presenter's permission requests to this screen's request methods, so they go
     * through the same explanation-dialog logic. It is subscribed on the presenter in onStart and
     * unsubscribed in onStop.
     */
    private AbstractPresenter.IPermissionsRequestObserver mPermissionsRequestObserver = new AbstractPresenter.IPermissionsRequestObserver() {
        @Override
        public void requestOnePermission(String permission, int requestCode, String rationale) {
            requestPermission(permission, requestCode, rationale);
        }

        @Override
        public void requestMultiplePermissions(Set<String> permissions, int requestCode, String rationale) {
            AbstractScreen.this.requestMultiplePermissions(permissions, requestCode, rationale);
        }
    };

    /**
     * Screen-independent UI storage taken from the graph. save and restore use it to keep dialog
     * data alive across re-creation of this screen.
     */
    protected UiStorage mCache = BriaGraph.INSTANCE.getUiStorage();

    /***********************************************************************************************
     * LIFECYCLE
     **********************************************************************************************/

    protected AbstractScreen() {}

    /**
     * Must run before any lifecycle callback. It binds the managers and the handler, then reads
     * the class annotations. The layout is inflated without a parent, and the injected views
     * replace the empty mInjectedViews. With no layout annotation nothing is inflated and mLayout
     * stays null.
     */
    public void prepare(final ScreenManager screenManager, final PresenterManager presenterManager) {
        mScreenManager = screenManager;
        mPresenterManager = presenterManager;

        mHandler = screenManager.getHandler();

        mStayUnderKeyboard = AnnotationParser.getStayUnderKeyboard(getClass());
        final Optional<Integer> menuId = AnnotationParser.getMenuId(getClass(), getActivity());
        // A missing menu annotation maps to -1, so a screen without one reports getMenuId() == -1.
        mMenuId = menuId.getHasValue() ? menuId.getValue() : -1;

        final Optional<Integer> layoutId = AnnotationParser.getLayoutId(getClass(), getActivity());
        if (layoutId.getHasValue()) {
            mLayout = (ViewGroup)View.inflate(getActivity(), layoutId.getValue(), null);
            mInjectedViews = AnnotationParser.injectViews(this, mLayout);
        }
    }

    /**
     * Throws IllegalStateException instead of returning null. Callers therefore need no null
     * check, but they may only call it after prepare and while the ScreenManager still holds an
     * activity.
     */
    public AbstractActivity getActivity() {
        final AbstractActivity activity =
                (mScreenManager != null) ? mScreenManager.getActivity() : null;
        if (activity == null) {
            throw new IllegalStateException("Activity reference is unavailable");
        }
        return activity;
    }

    /**
     * Recolors every annotated view field first and then calls the onRecolorComplete hook. It runs
     * from onStart, from onResume when coloring is delayed, and on color changes.
     */
    protected void recolorAll() {
        AnnotationParser.recolorViews(this);
        onRecolorComplete();
    }

    protected View getView(int id) {
        return mInjectedViews.get(id);
    }

    /**
     * Ids come out in the SparseArray's ascending key order, the same order getInjectedViews uses,
     * so the two lists line up index by index.
     */
    public List<Integer> getInjectedViewIds() {
        final List<Integer> ids = new ArrayList<>(mInjectedViews.size());
        for (int i = 0; i < mInjectedViews.size(); i++) {
            ids.add(mInjectedViews.keyAt(i));
        }
        return ids;
    }

    public List<View> getInjectedViews() {
        final List<View> views = new ArrayList<>(mInjectedViews.size());
        for (int i = 0; i < mInjectedViews.size(); i++) {
            views.add(mInjectedViews.valueAt(i));
        }
        return views;
    }

    protected void onRecolorComplete() {
        debug("Recoloring complete.");
    }

    /**
     * Menu items live in the toolbar, so recoloring them means recoloring the whole toolbar.
     */
    protected void recolorMenuItems() {
        if (mToolbar != null) {
            recolorToolbar();
        }
    }

    protected void recolorToolbar() {
        if (mToolbar != null) {
            recolorToolbar(mToolbar);
        }
    }

    /**
     * Builds a fresh ColorToolbarImpl on each call and paints the given toolbar with the
     * navigation-bar color setting. A null toolbar fails the precondition check.
     */
    protected void recolorToolbar(final androidx.appcompat.widget.Toolbar toolbar) {
        Preconditions.checkNotNull(toolbar, "Can't use a [null] toolbar");
        final ColorToolbarImpl colorToolbar = new ColorToolbarImpl(getActivity(), BriaGraph.INSTANCE.getSettings(), BriaGraph.INSTANCE.getColoring());
        colorToolbar.colorToolbar(toolbar, ESetting.ColorNavBar, Optional.missing());
    }

    @Override
    public void onColorsChanged(final Set<ESetting> changedSettingKeys) {
        // An empty change set does nothing. Any changed key recolors every annotated view, not
        // only the affected ones.
        if (!changedSettingKeys.isEmpty()) {
            recolorAll();
        }
    }

    /**
     * Looks the presenter up by presenter class and descriptor on every call. In the DESTROYED
     * state it reports through CrashInDebug and then still performs the lookup.
     */
    public final Presenter getPresenter() {
        if (getState() == EScreenState.DESTROYED) {
            // Prevent reviving the dead
            CrashInDebug.with(getName(), "Can't use presenter after being destroyed");
        }
        return mPresenterManager.getPresenter(getPresenterClass(), mDescriptor);
    }

    protected final boolean destroyPresenter() {
        // Removal is keyed by descriptor alone; the presenter class plays no part.
        return mPresenterManager.destroyPresenter(mDescriptor);
    }

    public final ScreenManager getScreenManager() {
        return mScreenManager;
    }

    /***********************************************************************************************
     * TOUCH HANDLERS
     **********************************************************************************************/

    @Override
    public void onClick(final View v) {
        // The base handler only logs when a click arrives outside RESUMED. Subclasses that
        // override it are the ones that actually act on the view.
        if (getState() != EScreenState.RESUMED) {
            Log.e(getName(), "Screen state is " + getState().name() + " but it's handing click events.. View = " + v.toString());
            Log.e(getName(), "Screen is " + (AndroidUtils.isInMultiWindowMode(getActivity()) ? "" : "not") + " in multi-window mode");
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (getState() != EScreenState.RESUMED) {
            Log.e(getName(), "Screen state is " + getState().name() + " but it's handing long-click events.. View = " + v.toString());
            Log.e(getName(), "Screen is " + (AndroidUtils.isInMultiWindowMode(getActivity()) ? "" : "not") + " in multi-window mode");
        }
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // Nothing is consumed by default. Toolbar menu clicks are routed through the ScreenManager
        // in inflateMenu instead.
        return false;
    }

    @Override
    public boolean onBackPressed(final boolean home) {
        // Screens hosted in open ScreenHolderDialogs get the back press first, in ascending
        // dialog-id order, and the first that consumes it ends the search. Only when none consumes
        // it is the state checked and false returned, leaving the press to the caller.
        for (int i = 0; i < mDialogs.size(); i++) {
            final Dialog dialog = mDialogs.valueAt(i).dialog;
            if (dialog instanceof ScreenHolderDialog) {
                if (((ScreenHolderDialog)dialog).onBackPressed(home)) {
                    return true;
                }
            }
        }
        if (getState() != EScreenState.RESUMED) {
            final String err = "Screen state is " + getState().name() + " but it's handing 'back' press!";
            CrashInDebug.with(getName(), err);
        }
        return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onPictureInPictureModeChanged(final boolean isInPictureInPictureMode, final Configuration newConfig) {}

    @Override
    public void onSoftKeyboardClosed() {}

    @Override
    public void onSoftKeyboardOpen(final int keyboardHeight) {}

    public void onUserLeaveHint() {}

    /***********************************************************************************************
     * MESSAGE PASSING
     **********************************************************************************************/

    @Override
    public void onNewMessage(final Bundle data, final IScreenEnum fromScreen) {
        // The default only logs. Receivers override this method to act on data sent through
        // sendMessage or publishResult.
        debug("Message sent to " + mName + " from " + fromScreen.name());
    }

    public void onNewMessageObject(final Object o, final IScreenEnum fromScreen) {
        debug("Message sent to " + mName + " from " + fromScreen.name());
    }

    protected void save(String key, Object object) {
        // A null object is stored by onDialogDismissed to clear a dialog's cached data.
        mCache.save(key, object);
    }

    protected Object restore(String key) {
        return mCache.restore(key);
    }

    public abstract void onPresenterEvent(final PresenterEvent event);

    /***********************************************************************************************
     * GETTERS/SETTERS
     **********************************************************************************************/

    @Override
    public String getName() {
        return (mName == null) ? getClass().getSimpleName() : mName;
    }

    public final ICoordinator getCoordinator() {
        return mScreenManager.getCoordinator();
    }

    public abstract Class<? extends Presenter> getPresenterClass();

    @Override
    public IScreenEnum getDescriptor() {
        return mDescriptor;
    }

    @Override
    public void setDescriptor(final IScreenEnum enumerator) {
        // Also renames the screen. From this call on, getName, equals, hashCode and the
        // persistence keys all follow the descriptor's name.
        mDescriptor = enumerator;
        mName = enumerator.name();
    }

    @Override
    public IScreenEnum getParent() {
        return mParent;
    }

    @Override
    public void setParent(final IScreenEnum parent) {
        mParent = parent;
    }

    @Override
    public boolean isStateRestored() {
        return mIsStateRestored;
    }

    @SuppressWarnings("unused")
    public void setStateRestored(final boolean stateRestored) {
        mIsStateRestored = stateRestored;
    }

    @Override
    public boolean isVisible() {
        // A screen inside a dialog always counts as visible. Otherwise it is visible only while
        // the coordinator lists its descriptor.
        if (isInsideDialog()) {
            return true;
        }
        if (getCoordinator() == null) {
            return false;
        }
        return getCoordinator().getVisibleScreens().contains(mDescriptor);
    }

    @Override
    public boolean shouldStayUnderKeyboard() {
        return mStayUnderKeyboard;
    }

    // TODO: add logs + control if needed @CONCURRENCY
    @Override
    public void setState(final EScreenState state) {
        // In debug mode the title shows the state, so every change except to DESTROYED refreshes
        // it. For example, a screen titled Contacts then reads "Contacts [RESUMED]".
        mScreenState = state;
        if (mScreenState != EScreenState.DESTROYED) {
            if (ClientConfig.get().isDebugMode()) {
                updateTitle();
            }
        }
    }

    @Override
    public EScreenState getState() {
        return mScreenState;
    }

    public UndoActionHandler getUndoAction() {
        return getActivity().getUndoAction();
    }

    @Override
    public ViewGroup getLayout() {
        return mLayout;
    }

    /**
     * Null is allowed and is shown as an empty title.
     */
    protected abstract String getTitle();

    /**
     * Subclasses can return an extra TextView here to receive the same title as the toolbar and
     * the dialog.
     */
    public TextView getTitleView() {
        return null;
    }

    @Override
    public int getMenuId() {
        return mMenuId;
    }

    @SuppressWarnings("unused")
    protected void setDelayedColoring(final boolean delayedColoring) {
        mDelayedColoring = delayedColoring;
    }

    /**
     * Delivers only to a live screen; a missing target is logged and the message is dropped. On
     * the main thread the receiver's onNewMessage runs before this method returns. From any other
     * thread it is posted through this screen's handler and tracked, so this screen's onDestroy
     * can cancel it.
     */
    protected final void sendMessage(final Bundle data, final IScreenEnum toScreen) {
        final AbstractScreen screen = mScreenManager.getScreen(toScreen);

        if (screen == null) {
            Log.w(mName, "Cannot send message to " + toScreen.name() + ". Screen is not alive.");
            return;
        }

        final Runnable messagePassing = () -> screen.onNewMessage(data, getDescriptor());
        if (AndroidUtils.isThisMainThread()) {
            messagePassing.run();
        } else {
            post(messagePassing);
        }
    }

    /**
     * Uses the same delivery rules as sendMessage but carries an object. It returns false only
     * when the target screen is not alive, and true once the message is delivered or queued.
     */
    protected final boolean sendMessageObject(final Object data, final IScreenEnum toScreen) {
        final AbstractScreen screen = mScreenManager.getScreen(toScreen);

        if (screen == null) {
            Log.w(mName, "Cannot send message to " + toScreen.name() + ". Screen is not alive.");
            return false;
        }

        final Runnable messagePassing = () -> screen.onNewMessageObject(data, getDescriptor());
        if (AndroidUtils.isThisMainThread()) {
            messagePassing.run();
        } else {
            post(messagePassing);
        }
        return true;
    }

    public @Nullable final Toolbar getToolbar() {
        // Returns null without a layout. Otherwise it fills mToolbar by id when annotation
        // injection left it empty, and caches it for later calls.
        if (mLayout == null) {
            return null;
        }

        if (mToolbar == null) {
            // Lazy load the toolbar
            mToolbar = mLayout.findViewById(R.id.screen_toolbar_left);
        }
        return mToolbar;
    }

    public @Nullable final Menu getOptionsMenu() {
        final Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return null;
        }
        return toolbar.getMenu();
    }

    protected Drawable recolorForToolbar(final Drawable drawable) {
        // Tints the drawable with the icon color that contrasts with the presenter's toolbar
        // color, so this call needs a live presenter.
        return BriaGraph.INSTANCE.getColoring().colorDrawable(drawable, getToolbarIconColor());
    }

    private int getToolbarIconColor() {
        // Get toolbar color from presenter
        final int color = com.lanvino.common.uiframework.coloring.Coloring.decodeColor(getPresenter().getToolbarColor());

        // Select icon color
        return Coloring.getContrastColor(color);
    }

    /***********************************************************************************************
     * UI ACTIONS
     **********************************************************************************************/

    protected final void updateTitle() {
        // getTitle is called twice, so it should return the same value both times. The resulting
        // text goes to the toolbar, the hosting dialog and any extra title view, each only when
        // present.
        String title = (getTitle() == null) ? "" : getTitle();
        if (ClientConfig.get().isDebugMode()) {
            title += " [" + getState().name() + "]";
        }
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
        if (isInsideDialog()) {
            mScreenHolderDialog.setTitle(title);
        }
        if (getTitleView() != null) {
            getTitleView().setText(title);
        }
    }

    /**
     * In this method please only inflate and prepare the menu
     */
    private void inflateMenu(final String inflationType) {
        // Without a toolbar there is nowhere to put a menu, so nothing is inflated and no click
        // listener is set.
        if (mToolbar == null) {
            return;
        }

        final Menu menu = mToolbar.getMenu();
        final MenuInflater inflater = getActivity().getMenuInflater();

        // Fill menu
        mScreenManager.inflateMenu(inflater, menu, this, inflationType);
        // Menu clicks go to the ScreenManager together with this screen. If handling throws, the
        // error is reported and a toast is shown; consumed stays true, so the click still counts
        // as handled.
        mToolbar.setOnMenuItemClickListener(item -> {
            boolean consumed = true;
            try {
                consumed = mScreenManager.onMenuItemClick(item, AbstractScreen.this);
            } catch (Exception ex) {
                CrashInDebug.with(TAG, ex);

                Toast.makeText(getActivity(), R.string.tSomethingWrongTryAgain, Toast.LENGTH_LONG).show();
            }
            return consumed;
        });
    }

    public final Flowable<GenericSignal> getMenuUpdateFlowable() {
        // Subscribers hear about each updateMenuItems call; see mMenuUpdateProcessor for what a
        // new subscriber receives first.
        return mMenuUpdateProcessor;
    }

    /**
     * In this method please only update any dynamic menu items (i.e. items that are dependant on state).
     *
     * OKAY to use: #setVisible(), #setTitle(), #setEnabled() .. etc
     */
    public void updateMenuItems(final Menu menu, final String inflationType) {
        // By default, send menu update signal
        mMenuUpdateProcessor.onNext(GenericSignal.INSTANCE);
    }

    /**
     * Overrides must call super. An up action is offered only when the screen has a parent and
     * mIgnoreUpButton is false: a close icon inside a dialog, a back arrow elsewhere, tinted to
     * contrast with the toolbar. Otherwise both the icon and the click listener are cleared.
     */
    @CallSuper
    protected void updateUpNavigation() {
        if (mToolbar == null) {
            return;
        }

        final boolean canGoUp = getParent() != null && !mIgnoreUpButton;
        if (canGoUp) {
            final Drawable icon = AndroidUtils.getDrawable(getActivity(), isInsideDialog() ? R.drawable.ic_navigation_close : R.drawable.ic_navigation_arrow);
            mToolbar.setNavigationIcon(recolorForToolbar(icon));

            mToolbar.setNavigationOnClickListener(view -> onUpNavigationClicked(view));
        } else {
            mToolbar.setNavigationOnClickListener(null);
            mToolbar.setNavigationIcon(null);
        }
    }

    protected void onUpNavigationClicked(final View view) {
        // The click is reported to analytics first. Navigation is then refused when there is no
        // coordinator or the activity is finishing.
        Analytics.send("up_pressed");
        BIAnalytics.get().reportUIClick(getName());
        if (getCoordinator() == null) {
            Log.e(getName(), "Coordinator is {null}. Cannot flow from here.",
                    new Exception("Cannot transition screens"));
            return;
        }
        if (getActivity().isFinishing()) {
            Log.e(getName(), "Not transitioning, activity is finishing");
            return;
        }
        // A screen hosted in a dialog just closes its dialog. Otherwise the coordinator goes up,
        // and KEY_ORIGIN records the source, for example "Contacts#onUpNavigationClicked(<view>)".
        if(isInsideDialog()) {
            dismissScreenHolderDialog();
        } else {
            final Bundle data = new Bundle(1);
            data.putString("KEY_ORIGIN", getName() + "#onUpNavigationClicked(" + view + ")");
            getCoordinator().flow(data).goUp();
        }
    }

    public void invalidateMenu() {
        // Passes an empty inflation type, which is neither MENU_INFLATION_NORMAL nor
        // MENU_INFLATION_UPDATE.
        invalidateMenu("");
    }
    public void invalidateMenu(final String inflationType) {
        // The menu is emptied first so that inflating it again does not add its items a second
        // time.
        if (mToolbar != null) {
            mToolbar.getMenu().clear();
        }
        inflateMenu(inflationType);
    }

    public void postInvalidateMenu(final String inflationType) {
        // Deferred through post, so it runs on the handler after the current call and is cancelled
        // if the screen is destroyed first.
        post(() -> invalidateMenu(inflationType));
    }

    protected void showPopupMenu(final PopupMenu menu) {
        // A menu with no visible items is neither shown nor stored. A shown menu is kept so
        // onPause can dismiss it.
        if (menu.getMenu().hasVisibleItems()) {
            mPopupMenu = menu;
            mPopupMenu.show();
        }
    }

    protected void dismissPopup() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }

    // TODO: We should uniquely identify dialogs if allowing to have multiple simultaneous dialogs.
    protected final boolean showDialog(final int identifier) {
        return showDialog(identifier, null);
    }

    protected final boolean showDialog(final int identifier, final Bundle data) {
        // Returns false when the id is already open or when createDialog returns null. On success,
        // the data is cached under the dialog's persistence key, a dismiss listener is attached so
        // dismissal clears the entry, and the dialog is recorded before it is shown.
        if (mDialogs.indexOfKey(identifier) >= 0) {
            debug("Dialog with id [" + identifier + "] already shown!");
            return false;
        }

        // CreateDialogThreadCheck checks that dialogs are built on the main thread, which
        // SparseArray access here also relies on.
        CreateDialogThreadCheck.check(); // make sure we're in the main thread

        final Dialog dialog = createDialog(identifier, data);
        if (dialog == null) {
            final String warning = "You forgot to create a dialog for ID 0x" + Integer.toHexString(identifier)
                    .toUpperCase(AndroidUtils.getCurrentLocale(getActivity())) + " in screen " + getDescriptor().name();
            CrashInDebug.with(getName(), warning);
            return false;
        }

        // Saving before show lets showPersistentDialogs reopen the dialog with the same data after
        // re-creation. Null data is stored as null.
        save(getDialogPersistenceKey(identifier), data);
        dialog.setOnDismissListener(di -> onDialogDismissed(identifier, di));
        mDialogs.put(identifier, new DialogDescriptor(dialog));
        dialog.show();

        final Bundle params = new Bundle(2);
        // Both open and close events carry the persistence key as the dialog name, for example
        // DIALOG_OWNER_Contacts-7.
        params.putString("screen_name", getName());
        params.putString("dialog_name", getDialogPersistenceKey(identifier));
        Analytics.send("dialog_open", params);
        return true;
    }

    protected final void dismissDialog(final int identifier) {
        // Unknown or already-closed ids are harmless, and the entry is removed either way.
        final DialogDescriptor descriptor = mDialogs.get(identifier);

        if (descriptor != null && descriptor.dialog != null && descriptor.dialog.isShowing()) {
            descriptor.dialog.dismiss();
        }
        mDialogs.remove(identifier);
    }

    private boolean dismissDialogs() {
        // Dismisses every tracked dialog and empties the map. The result is true only if every
        // tracked dialog was showing, and an empty map also gives true.
        boolean dialogsNotified = true;

        for (int i = 0; i < mDialogs.size(); i++) {
            final int key = mDialogs.keyAt(i);
            final DialogDescriptor descriptor = mDialogs.get(key);

            if (descriptor.dialog != null && descriptor.dialog.isShowing()) {
                descriptor.dialog.dismiss();
            } else {
                dialogsNotified = false;
                if (descriptor.dialog != null) {
                    // Dialogs hidden in onStop report not showing but still hold a window.
                    descriptor.dialog.dismiss();
                }
            }
        }
        mDialogs.clear();
        return dialogsNotified;
    }

    /**
     * Runs in onStop. Showing dialogs are hidden but kept for reopenDialogs in onStart; entries
     * that are not showing are dropped so they do not come back.
     */
    private void hideDialogs() {

        // Keys are collected first and removed afterwards, because removing inside the index loop
        // would shift the positions still to be visited.
        List<Integer> removeKeyList = new ArrayList<>();
        for (int i = 0; i < mDialogs.size(); i++) {
            final int key = mDialogs.keyAt(i);
            final DialogDescriptor descriptor = mDialogs.get(key);

            if (descriptor.dialog != null && descriptor.dialog.isShowing()) {
                try {
                    // A failing hide is reported instead of aborting the loop, and the entry stays
                    // in the map.
                    descriptor.dialog.hide();
                } catch (Exception ex) {
                    CrashInDebug.with(TAG, ex);
                }
            } else {
                removeKeyList.add(key);
            }
        }

        for (Integer key : removeKeyList) {
            mDialogs.remove(key);
        }
    }

    private void reopenDialogs() {
        // Shows every dialog kept by hideDialogs; onStart calls it.
        for (int i = 0; i < mDialogs.size(); i++) {
            final int key = mDialogs.keyAt(i);
            final DialogDescriptor descriptor = mDialogs.get(key);
            if (descriptor.dialog != null) {
                descriptor.dialog.show();
            }
        }
    }

    /**
     * Hook that builds dialogs by id and returns null for ids it does not know, which showDialog
     * reports as a missing dialog. Subclasses override it for their own ids and can defer to super
     * for the base ones.
     */
    protected Dialog createDialog(final int identifier, final Bundle data) {
        Dialog result = null;
        final AlertDialog.Builder dialogBuilder;

        switch (identifier) {
            case DIALOG_SCREEN_FOR_RESULT:
                // Only 1 dialog-for-result maximum allowed.
                if(mDialogs.get(DIALOG_SCREEN_FOR_RESULT) != null || data == null) {
                    CrashInDebug.with(getName(), "Only one non-null dialog for result can be shown at a time from one screen");
                } else {
                    // The screen enum may be null here. Only the branch without an explicit type
                    // checks for that.
                    final IScreenEnum dialogScreen = (IScreenEnum)data.getSerializable(KEY_RESULT_SCREEN);
                    // -2 means no explicit dialog type was requested
                    final int dialogType = data.getInt(KEY_RESULT_SCREEN_UI_TYPE, -2);

                    // With no explicit type, as from showScreenForResult(screen, extras), the
                    // subclass hook createDialogForResult builds the dialog; its default returns
                    // null, so showDialog fails unless a subclass overrides it. With a type, a
                    // ScreenHolderDialog of that type hosts the screen directly.
                    if (dialogType == -2) {
                        if (dialogScreen == null) {
                            final String warning = "You can't pass in a null screen enum to create a Dialog.";
                            CrashInDebug.with(getName(), warning);
                        } else {
                            result = createDialogForResult(dialogScreen, data);
                            if (result != null) {
                                ((ScreenHolderDialog)result).setResultDestination(mDescriptor);
                            }
                        }
                    } else {
                        final ScreenHolderDialog holderDialog = ScreenHolderDialog.createDialog(getActivity(), dialogType,
                                false);
                        // The destination is this screen's descriptor, so publishResult in the
                        // hosted screen sends its result back here.
                        holderDialog.setResultDestination(mDescriptor);
                        result = holderDialog.putScreen(dialogScreen, data);
                    }
                }
                break;
            case DIALOG_PERMISSIONS_EXPLANATION:
                // Only 1 explanation dialog maximum allowed.
                if(mDialogs.get(DIALOG_PERMISSIONS_EXPLANATION) != null || data == null) {
                    CrashInDebug.with(getName(), "Only one permission explanation dialog can be shown at a time.");
                } else {
                    // The builder reads the bundle assembled by showPermissionsExplanationDialog.
                    result = PermissionExplanationDialogBuilder.INSTANCE.build(getActivity(), data);
                }
                break;
            case DIALOG_WIFI_WARNING:
                // A plain cancelable alert whose OK button only dismisses it. Its text comes from
                // branded string resources.
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder
                        .setTitle(getString(R.string.tNotConnectedToWiFi))
                        .setMessage(LocalString.getBrandedString(getActivity(), getString(R.string.tWiFiWarning)))
                        .setCancelable(true)
                        .setPositiveButton(R.string.tOk, (dialog, id) -> dialog.dismiss());
                result = dialogBuilder.create();
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Packs both arrays, the rationale and the request code into one bundle under fixed keys for
     * PermissionExplanationDialogBuilder. A second explanation dialog is refused while one is
     * open.
     */
    private void showPermissionsExplanationDialog(final String[] permissionsToExplain, final String[] permissionsToRequest, final String message, final int requestCode) {
        final Bundle dataBundle = new Bundle();
        dataBundle.putStringArray("PERMISSIONS_TO_EXPLAIN", permissionsToExplain);
        // Request all permissions, not just those shown in the explanation dialog.
        dataBundle.putStringArray("PERMISSIONS_TO_REQUEST", permissionsToRequest);
        dataBundle.putString("MESSAGE", message);
        dataBundle.putInt("REQUEST_CODE", requestCode);

        showDialog(DIALOG_PERMISSIONS_EXPLANATION, dataBundle);
    }

    /**
     * Finds the dismissed dialog by instance rather than by identifier, removes the first matching
     * entry and clears its cached data so it is not restored later. The close event is sent even
     * when no entry matched.
     */
    protected void onDialogDismissed(final int identifier, final DialogInterface di) {
        for (int i = 0; i < mDialogs.size(); i++) {
            final int key = mDialogs.keyAt(i);
            final DialogDescriptor descriptor = mDialogs.get(key);
            if (descriptor.dialog != null && descriptor.dialog.equals(di)) {
                mDialogs.remove(key);

                // Remove the dialog persistence state
                save(getDialogPersistenceKey(key), null);

                Log.inDebug(TAG, "Removing dialog [" + identifier + "] " + di);
                break;
            }
        }

        final Bundle params = new Bundle(2);
        params.putString("screen_name", getName());
        params.putString("dialog_name", getDialogPersistenceKey(identifier));
        Analytics.send("dialog_closed", params);
    }

    /**
     * The default returns null; see createDialog for when this hook is used.
     */
    protected ScreenHolderDialog createDialogForResult(final IScreenEnum screenDescriptor, final Bundle data) {
        return null;
    }

    /**
     * This is a shorthand method for showing screens for result in dialogs.
     * Use {@link #shouldPublishResult()} and {@link #publishResult(Bundle)} to work with the
     * result data.
     */
    @Deprecated
    protected void showScreenForResult(final IScreenEnum screenToShow, final int dialogType) {
        showScreenForResult(screenToShow, dialogType, null);
    }

    /**
     * Extras are added last, so a key in extras replaces the screen or type set above. The bundle
     * size 3 is only an initial capacity.
     */
    protected void showScreenForResult(final IScreenEnum screenToShow, final int dialogType, final Bundle extras) {
        final Bundle data = new Bundle(3);

        data.putSerializable(KEY_RESULT_SCREEN, screenToShow);
        data.putInt(KEY_RESULT_SCREEN_UI_TYPE, dialogType);
        if (extras != null) {
            data.putAll(extras);
        }

        showDialog(DIALOG_SCREEN_FOR_RESULT, data);
    }

    /**
     * This is a shorthand method for showing screens for result in dialogs.
     * Use {@link #shouldPublishResult()} and {@link #publishResult(Bundle)} to work with the
     * result data.
     */
    protected void showScreenForResult(final IScreenEnum screenToShow) {
        showScreenForResult(screenToShow, null);
    }

    protected void showScreenForResult(final IScreenEnum screenToShow, final Bundle extras) {
        // Leaves the type key unset, so createDialog reads its -2 default and takes the
        // createDialogForResult path.
        final Bundle data = new Bundle();

        data.putSerializable(KEY_RESULT_SCREEN, screenToShow);

        if (extras != null) {
            data.putAll(extras);
        }

        showDialog(DIALOG_SCREEN_FOR_RESULT, data);
    }

    protected boolean shouldPublishResult() {
        // True only inside a dialog that was given a result destination, which the
        // dialog-for-result path of createDialog always sets.
        return mScreenHolderDialog != null && mScreenHolderDialog.getResultDestination() != null;
    }

    /**
     * @param result the Bundle to pass to the result destination screen.
     *               The destination screen should receive this new bundle in the method {@link IScreenActions#onNewMessage(Bundle, IScreenEnum)}
     */
    public final void publishResult(final Bundle result) {
        // Resolves the destination from the hosting dialog, checks that the destination screen is
        // alive, then delivers through sendMessage. Each failing step is only logged or reported,
        // so the result is lost in those cases.
        if (mScreenHolderDialog != null) {
            final IScreenEnum destinationScreen = mScreenHolderDialog.getResultDestination();
            if (destinationScreen != null) {
                final AbstractScreen subscribedScreen = mScreenManager.getScreen(destinationScreen);
                if (subscribedScreen != null) {
                    Log.d(getName(), "Sending message to " + destinationScreen);
                    sendMessage(result, subscribedScreen.getDescriptor());
                } else {
                    Log.fail(getName(), "Screen not found " + destinationScreen);
                }
            } else {
                CrashInDebug.with(getName(), "Check if you #shouldPublishResult() before this call");
            }
        } else {
            Log.fail(getName(), "Can't publish, not in a dialog");
        }
    }

    protected final void publishResultObject(final Object result) {
        // Follows the same steps as publishResult but delivers an object through
        // sendMessageObject.
        if (mScreenHolderDialog != null) {
            final IScreenEnum destinationScreen = mScreenHolderDialog.getResultDestination();
            if (destinationScreen != null) {
                final AbstractScreen subscribedScreen = mScreenManager.getScreen(destinationScreen);
                if (subscribedScreen != null) {
                    Log.d(getName(), "Sending message to " + destinationScreen);
                    sendMessageObject(result, subscribedScreen.getDescriptor());
                } else {
                    Log.fail(getName(), "Screen not found " + destinationScreen);
                }
            } else {
                CrashInDebug.with(getName(), "Check if you #shouldPublishResult() before this call");
            }
        } else {
            Log.fail(getName(), "Can't publish, not in a dialog");
        }
    }

    public void setScreenHolderDialog(ScreenHolderDialog screenHolderDialog) {
        // The title is refreshed here because updateTitle also writes to the hosting dialog.
        mScreenHolderDialog = screenHolderDialog;
        updateTitle();
    }

    // TODO: this is practical but will bite me ... honestly it's ugly as well
    public final ScreenHolderDialog getScreenHolderDialog() {
        return mScreenHolderDialog;
    }

    public boolean isInsideDialog() {
        return mScreenHolderDialog != null;
    }

    protected final void dismissScreenHolderDialog() {
        if (isInsideDialog()) {
            if (mScreenHolderDialog.isShowing()) {
                mScreenHolderDialog.dismiss();
            }
        }
    }

    /**
     * If your screen is inside a dialog-for-result, call this method to dismiss the dialog and
     * pass an object result to the caller screen.
     */
    protected final void dismissWithObjectResult(final Object result) {
        // The dialog is closed before publishing. This method leaves mScreenHolderDialog set, so
        // publishResultObject can still read the destination.
        if (mScreenHolderDialog != null && mScreenHolderDialog.isShowing()) {
            mScreenHolderDialog.dismiss();
        }

        publishResultObject(result);
    }

    public void setScreenHolderPager(ScreenPagerAdapter screenPagerAdapter) {
        mScreenHolderPager = screenPagerAdapter;
    }

    public boolean isInsidePager() {
        return mScreenHolderPager != null;
    }

    @SuppressWarnings("unused")
    public final boolean isInTabletMode() {
        return mTabletMode;
    }

    public boolean isInsideCallScreen() {
        return mInsideCallScreen;
    }

    protected void toastShort(final int resId) {
        toastShort(getString(resId));
    }

    protected void toastShort(final String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    protected void toastLong(final int resId) {
        toastLong(getString(resId));
    }

    protected void toastLong(final String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    protected void showSnack(@StringRes int stringRes) {
        // Anchored to mLayout, so it needs the layout inflated in prepare.
        Snackbar.make(mLayout, stringRes, Snackbar.LENGTH_SHORT).show();
    }

    protected void showSnack(String message) {
        Snackbar.make(mLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    protected void debug(final String msg) {
        // Logs only in debug mode, tagged with the screen name.
        if (ClientConfig.get().isDebugMode()) {
            Log.d(getName(), msg);
        }
    }

    /***********************************************************************************************
     * HELPERS
     **********************************************************************************************/

    protected boolean hasSavedState() {
        // Reflects the most recent onSaveState that no later onPause has cleared.
        return mHasSavedState;
    }

    public Resources getResources() {
        return getActivity().getResources();
    }

    protected String getString(final int resId) {
        return getActivity().getString(resId);
    }

    protected String getString(final int resId, final Object... formatArgs) {
        return getActivity().getString(resId, formatArgs);
    }

    protected boolean post(final Runnable runnable) {
        // The runnable is recorded before posting so removeCallbacks() can cancel it. It stays in
        // the set after running until that clear, and the handler's result is returned.
        mScheduledTasks.add(runnable);
        return mHandler.post(runnable);
    }

    public boolean post(final Runnable runnable, final int delay) {
        mScheduledTasks.add(runnable);
        return mHandler.postDelayed(runnable, delay);
    }

    protected void removeCallbacks() {
        // Iterating a synchronized set requires holding the set's own lock; the same lock also
        // covers the clear.
        synchronized (mScheduledTasks) {
            for (final Runnable task : mScheduledTasks) {
                mHandler.removeCallbacks(task);
            }
            mScheduledTasks.clear();
        }
    }

    protected void removeCallbacks(final Runnable runnable) {
        // Cancels only on the handler. The runnable stays in mScheduledTasks until
        // removeCallbacks() clears the set.
        mHandler.removeCallbacks(runnable);
    }

    protected void dispose(final Disposable disposable) {
        if(disposable != null) disposable.dispose();
    }

    protected final boolean hideKeyboard() {
        Log.d(TAG, mName + " Hiding keyboard.");
        // Any exception, such as from a null layout, is logged and turned into a false result
        // instead of being thrown.
        try {
            final InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // TODO: make sure we always have a valid token
            final View layout = getLayout();
            keyboard.hideSoftInputFromWindow(layout.getApplicationWindowToken(), 0);
            return true;
        } catch (Exception ex) {
            Log.e(mName, "Hiding keyboard failed", ex);
            return false;
        }
    }

    public String getPersistenceKey() {
        // Defaults to getName(). Overriding it changes both the dialog cache keys and which saved
        // dialog entries showPersistentDialogs treats as this screen's.
        return getName();
    }

    protected String getDialogPersistenceKey(int dialogId) {
        // For example, persistence key Contacts and dialog id 7 give DIALOG_OWNER_Contacts-7.
        return "DIALOG_OWNER_" + getPersistenceKey() + "-" + dialogId;
    }

    /**
     * Implement this method to handle the result from an #Activity.startActivityForResult() call
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debug(String.format("Activity result! Activity = %s, requestCode = %s, resultCode = %s, data = %s", activity, requestCode, resultCode, data));
        // After the debug log, the result is forwarded unchanged to the presenter.
        getPresenter().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void explanationDialogCancelled(int requestCode) {
        // TODO: Default behavior?
    }

    /**
     * Called on config changes, before any of the lifecycle methods (e.g. {@link #onStart(Bundle)}
     */
    public void onNewConfig(final Bundle data) {
        debug("Screen config changed: " + data);
    }

    /**
     * Called during {@link android.app.Activity#onCreate(Bundle)}
     */
    public void onCreate(final Bundle savedInstanceState) {
        debug("Screen creating... Bundle is " + savedInstanceState);

        // Coloring is put off to onResume for a restored screen when multi-window mode is or was
        // active. For example, hasSavedState true with isMultiWindowState false but
        // wasMultiWindowState true still delays it.
        final boolean isInMultiWindowMode = mScreenManager.isMultiWindowState();
        final boolean wasInMultiWindowBefore = mScreenManager.wasMultiWindowState();
        final boolean switchedToMultiWindow = isInMultiWindowMode || wasInMultiWindowBefore;

        // hasSavedState() here returns the value left by this instance's last onSaveState or
        // onPause. It is read before mHasSavedState is reloaded from the bundle further down.
        if (hasSavedState() && switchedToMultiWindow) {
            setDelayedColoring(true);
        }

        // Each flag reads false when there is no bundle or the key is absent.
        mIgnoreUpButton = savedInstanceState != null && savedInstanceState.getBoolean(IGNORE_UP_BUTTON, false);
        mTabletMode = AndroidUtils.Screen.isTablet(getActivity());


        mInsideCallScreen = savedInstanceState != null && savedInstanceState.getBoolean(INSIDE_CALL_SCREEN, false);
        mHasSavedState = savedInstanceState != null && savedInstanceState.getBoolean("KEY_SAVED_STATE", false);

        inflateMenu(MENU_INFLATION_NORMAL);

        // Toolbar state is keyed by screen name, matching what onSaveState wrote.
        if (mToolbar != null && savedInstanceState != null && savedInstanceState.containsKey(getName() + KEY_TOOLBAR_STATE)) {
            mToolbar.onRestoreInstanceState(savedInstanceState.getParcelable(getName() + KEY_TOOLBAR_STATE));
        }

        // The flag is removed after being read, so it is not carried into dialog data when
        // showPersistentDialogs later merges this same bundle.
        if (savedInstanceState != null) {
            //Removing the internal save state argument
            //FIXME is this still needed
            savedInstanceState.remove(IGNORE_UP_BUTTON);
        }

        // On #onCreate(), show persistent dialogs if we have bundle data (i.e. came from SaveState)
        post(() -> showPersistentDialogs(savedInstanceState));
    }

    /**
     * Called during {@link android.app.Activity#onStart()}
     */
    public void onStart(final Bundle data) {
        debug("Screen starting... Bundle is " + data);
        updateTitle();
        updateUpNavigation();
        // Dialogs that hideDialogs kept in onStop are shown again here.
        reopenDialogs();
        // Skipped when coloring is delayed; onResume recolors instead.
        if (!mDelayedColoring) {
            recolorAll();
        }

        // Screen observers
        getPresenter().subscribeColorObserver(this);
        // Both observer subscriptions are paired with the unsubscribe calls in onStop.
        getPresenter().subscribePermissionsRequestObserver(mPermissionsRequestObserver);
    }

    /**
     * Called when restored from a save state.
     */
    public void onRestoreState(final Bundle savedInstanceState) {
        debug("Screen restore requested with " + savedInstanceState);
    }

    /**
     * Called during {@link android.app.Activity#onResume()}
     */
    public void onResume() {
        // Analytics
        if(!(this instanceof ICoordinator)) {
            // Screens that are also coordinators are not reported as the current screen.
            Analytics.setCurrentScreen(getActivity(), getName(), getClass().toString());
        }

        debug("Screen resuming...");
        if (mDelayedColoring) {
            recolorAll();
        }
    }

    /**
     * Called from the Activity's {@link android.app.Activity#onPause()}
     */
    public void onPause(boolean activityIsFinishing) {
        debug("Screen pausing, activity is " + (activityIsFinishing ? "" : "not ") + "finishing...");
        // Cleared on pause and set again in onSaveState, so it is true only when a save happened
        // after the last pause.
        mHasSavedState = false;
        // Any open popup menu is closed. The keyboard is hidden afterwards through foreground
        // scheduling rather than inside this callback.
        dismissPopup();
        // hide the keyboard later
        ThreadExecutors.scheduleForegroundWork(() -> hideKeyboard());
    }

    /**
     * Called during {@link android.app.Activity#onSaveInstanceState(Bundle)}
     */
    public void onSaveState(final Bundle outState) {
        debug("Screen save requested with " + outState);
        if (mToolbar != null) {
            // Keyed by screen name, which is what onCreate looks up when restoring.
            outState.putParcelable(getName() + KEY_TOOLBAR_STATE, mToolbar.onSaveInstanceState());
        }
        mHasSavedState = true;

        // Appends this screen's open dialog ids so that a re-created screen can reopen them from
        // onCreate.
        storePersistentDialogIds(outState);
    }

    /**
     * Called from the Activity's {@link android.app.Activity#onStop()}
     */
    public void onStop(boolean activityIsFinishing) {
        debug("Screen stopping, activity is " + (activityIsFinishing ? "" : "not ") + "finishing...");
        // Showing dialogs are hidden rather than dismissed, so onStart can bring them back.
        hideDialogs();

        // Screen observers
        getPresenter().unsubscribeColorObserver();
        getPresenter().unsubscribePermissionsRequestObserver();

        // Stop-scoped subscriptions
        mStartStopDisposables.clear();
    }

    /**
     * Called from the Activity's {@link android.app.Activity#onDestroy()}
     */
    public void onDestroy(boolean activityIsFinishing) {
        debug("Screen destroying, activity is " + (activityIsFinishing ? "" : "not ") + "finishing...");

        // Pending posted work, including a queued showPersistentDialogs or message delivery, is
        // cancelled so none of it runs after destroy. Every tracked dialog is then dismissed.
        removeCallbacks();
        dismissDialogs();

        if (mToolbar != null) {
            // The menu listener is detached from the toolbar.
            mToolbar.setOnMenuItemClickListener(null);
        }

        // After the injected views are cleared, getView returns null for every id.
        mInjectedViews.clear();
    }

    /***********************************************************************************************
     * PRESENTER EVENTS
     **********************************************************************************************/

    public void onPresenterEvent2(final PresenterEvent event) {
        // Events that reach a destroyed activity are reported and dropped. Otherwise
        // onPresenterEvent runs inside a performance trace named after the screen and the event
        // type, for example Contacts#<type>.
        Log.inDebug(TAG, "Got event " + event);
        if (getActivity().isDestroyed()) {
            CrashInDebug.with(TAG, "Got event, but activity is destroyed " + mName + " " + event);
            return;
        }
        final PerfLog.Trace trace = PerfLog.INSTANCE.startTrace(getName() + "#" + event.getType());
        onPresenterEvent(event);
        trace.stop();
    }

    /***********************************************************************************************
     * BOILER OBJECTS
     **********************************************************************************************/

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int hashCode() {
        // The hash follows the name, matching equals, which compares names; two screens whose
        // descriptors share a name are therefore equal.
        return toString().hashCode();
    }

    /***********************************************************************************************
     * PERMISSION HANDLING
     **********************************************************************************************/

    protected final boolean checkPermission(final String permission) {
        // When the permission is granted, the result is also recorded through
        // PermissionHandler.savePermissionSetting, with false passed as its flag.
        boolean permissionGranted = PermissionHandler.checkPermission(getActivity(), permission);
        if(permissionGranted) {
            PermissionHandler.savePermissionSetting(getActivity(), permission, false, Settings.get(getActivity().getApplicationContext()));
        }

        return permissionGranted;
    }

    protected final boolean isPermissionNeverAskChecked(final String permission) {
        return PermissionHandler.isPermissionNeverAskChecked(getActivity(), permission);
    }

    public final void requestPermission(final String permission, final int requestCode, final String permissionRationale) {
        // Wraps the single permission in a set so both request paths share one implementation.
        final Set<String> singlePermissionSet = new HashSet<>();
        singlePermissionSet.add(permission);
        requestMultiplePermissions(singlePermissionSet, requestCode, permissionRationale);
    }

    protected final void requestMultiplePermissions(final Set<String> permissions, final int requestCode, final String permissionRationale) {
        // Requests on a destroyed activity, and empty or null permission sets, are reported and
        // ignored.
        if (getActivity().getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            CrashInDebug.with(TAG, "Activity is destroyed");
            return;
        }
        if (permissions == null || permissions.size() == 0) {
            CrashInDebug.with(TAG, "No permissions to request.");
            return;
        }
        // Only what PermissionHandler returns here is requested; an empty result ends the call
        // without a dialog or an analytics event.
        final Set<String> permissionsToRequest = PermissionHandler.checkMultiplePermissions(getActivity(), permissions);
        if (permissionsToRequest.isEmpty()) {
            return; // Nothing left to request
        }

        // Picks the permissions the system says need a rationale. For example, if {A, B} remain
        // and only B needs one, the dialog explains [B] but still requests [A, B]; if neither
        // needs one, the system request goes out directly.
        final List<String> permissionsToExplain = ListUtils.filter(permissionsToRequest,
                permission -> ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission));
        if (! permissionsToExplain.isEmpty()) {
            showPermissionsExplanationDialog(permissionsToExplain.toArray(new String[permissionsToExplain.size()]),
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    permissionRationale, requestCode);
        } else {
            ActivityCompat.requestPermissions(getActivity(), permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
        }

        // The analytics event lists every permission asked for, joined with ", ", including ones
        // already granted.
        final Bundle params = new Bundle(2);
        params.putString("screen_name", getName());
        params.putString("permission_name", StringUtils.join(", ", permissions.toArray(new String[0])));
        Analytics.send("permission_request", params);
    }

    @Override
    @CallSuper // always call super.onRequestPermissionsResult(int, permissions, grantResults)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(getName(), String.format("Permission result ready! RequestCode = %s, permissions = %s, grantResults = %s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));

        final Bundle params = new Bundle(2);
        params.putString("screen_name", getName());
        // Empty result arrays are reported as "unknown"; when there are several permissions, only
        // the first is named.
        params.putString("permission_name", permissions.length == 0 ? "unknown" : permissions[0]);
        Analytics.send("permission_result", params);
    }

    /***********************************************************************************************
     * INNER TYPES
     **********************************************************************************************/

    public enum EScreenState {
        /**
         * Declaration order matters because canTransitionTo compares ordinals: CREATED < STARTED <
         * RESUMED < PAUSED < STOPPED < DESTROYED < NONE.
         */
        CREATED,
        STARTED,
        RESUMED,

        PAUSED,
        STOPPED,
        DESTROYED,

        /**
         * Initial state. Being last, NONE can only move to CREATED, since every ordinal test fails
         * for it and the other targets do not list it.
         */
        NONE;

        /**
         * Both tests must pass: the current state must be a valid predecessor of the target, and
         * the activity state must permit the move. forceAllow waives only the activity test, never
         * the order, and NONE as a target is always refused.
         */
        public boolean canTransitionTo(final EScreenState target,
                                       EActivityState activityState,
                                       boolean forceAllow) {
            boolean canProceed = true;

            switch (target) {
                case CREATED: {
                    // CREATED is reachable only from NONE, and only once the activity has left its
                    // own NONE state.
                    int isValidTarget = (this == NONE) ? 1 : 0;
                    int isAllowedByActivity = (forceAllow || (activityState != EActivityState.NONE)) ? 1 : 0;

                    canProceed =
                            (isValidTarget != 0) && (isAllowedByActivity != 0);
                } break;

                case STARTED: {
                    // STARTED comes from CREATED or from STOPPED, which allows a restart, while
                    // the activity is started, resumed or paused.
                    int isValidTarget = (this == STOPPED || this == CREATED) ? 1 : 0;
                    int isAllowedByActivity = (forceAllow ||
                            ((activityState == EActivityState.STARTED) ||
                            (activityState == EActivityState.RESUMED)  ||
                            (activityState == EActivityState.PAUSED))) ? 1 : 0;
                    canProceed =
                            (isValidTarget != 0) && (isAllowedByActivity != 0);
                } break;

                case RESUMED: {
                    // RESUMED comes from STARTED or PAUSED, and only while the activity is
                    // resumed.
                    int isValidTarget = (this == PAUSED || this == STARTED) ? 1 : 0;
                    int isAllowedByActivity = (forceAllow ||
                            (activityState == EActivityState.RESUMED)) ? 1 : 0;
                    canProceed =
                            (isValidTarget != 0) && (isAllowedByActivity != 0);
                } break;

                case PAUSED: {
                    // The ordinal test admits CREATED, STARTED and RESUMED, and CREATED is then
                    // excluded explicitly. So RESUMED to PAUSED with the activity PAUSED passes,
                    // while CREATED to PAUSED fails even with forceAllow.
                    int isValidTarget = (this != CREATED) && (ordinal() < target.ordinal()) ? 1 : 0;
                    int isAllowedByActivity = (forceAllow ||
                            ((activityState == EActivityState.CREATED) ||
                             (activityState == EActivityState.STARTED) ||
                             (activityState == EActivityState.RESUMED) ||
                             (activityState == EActivityState.PAUSED))) ? 1 : 0;
                    canProceed =
                            (isValidTarget != 0) && (isAllowedByActivity != 0);
                } break;

                case STOPPED: {
                    // STOPPED comes from STARTED, RESUMED or PAUSED; CREATED is excluded the same
                    // way as for PAUSED.
                    int isValidTarget = (this != CREATED) && (ordinal() < target.ordinal()) ? 1 : 0;
                    int isAllowedByActivity = (forceAllow ||
                            ((activityState == EActivityState.CREATED) ||
                             (activityState == EActivityState.STARTED) ||
                             (activityState == EActivityState.RESUMED) ||
                             (activityState == EActivityState.PAUSED) ||
                             (activityState == EActivityState.STOPPED))) ? 1 : 0;
                    canProceed =
                            (isValidTarget != 0) && (isAllowedByActivity != 0);
                } break;

                case DESTROYED: {
                    // DESTROYED is reachable from every state below it, including CREATED, but not
                    // from DESTROYED or NONE, and only for the listed activity states.
                    int isValidTarget = (ordinal() < target.ordinal()) ? 1 : 0;
                    int isAllowedByActivity = (forceAllow ||
                            ((activityState == EActivityState.CREATED) ||
                             (activityState == EActivityState.STARTED) ||
                             (activityState == EActivityState.RESUMED) ||
                             (activityState == EActivityState.PAUSED) ||
                             (activityState == EActivityState.STOPPED) ||
                             (activityState == EActivityState.DESTROYED))) ? 1 : 0;
                    canProceed =
                            (isValidTarget != 0) && (isAllowedByActivity != 0);
                } break;

                default: {
                    canProceed = false;
                } break;
            }

            return canProceed;
        }
    }

    /***********************************************************************************************
     * OBJECT OVERRIDES
     **********************************************************************************************/

    @Override
    public boolean equals(final Object obj) {
        // Equality uses the screen name alone, so two instances for the same descriptor are equal.
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof AbstractScreen)) {
            return false;
        }

        final AbstractScreen screen = (AbstractScreen) obj;
        return mName.equals(screen.mName);
    }

    /**
     * Runs posted from onCreate. Each saved entry whose screen key equals this screen's
     * persistence key reopens that dialog id; entries belonging to other screens in the same
     * bundle are skipped.
     */
    private void showPersistentDialogs(final Bundle bundle) {
        // Only handle Android process rebirth or Bria config change from SaveState
        final ArrayList<OverlayStorageKey> persistentDialogIdsArray =
                (bundle != null) ? bundle.getParcelableArrayList(KEY_DIALOG_IDS) : null;

        if (persistentDialogIdsArray != null) {
            final String myPersistentKey = getPersistenceKey();
            for (final OverlayStorageKey dialogPersistentKey : persistentDialogIdsArray) {
                // Test if "mine"
                final String screenKey = dialogPersistentKey.getScreenPersistenceKey();
                final int overlayId = dialogPersistentKey.getOverlayId();
                if (myPersistentKey.equals(screenKey)) {
                    // Re-open persistent dialog with ScreenDialog data if available or original data
                    Bundle dialogData = (Bundle) restore(getDialogPersistenceKey(overlayId));
                    // The whole saved bundle is merged over the cached data, so a key present in
                    // both takes the saved value. With nothing cached, the saved bundle itself
                    // becomes the dialog data.
                    if (dialogData != null) {
                        dialogData.putAll(bundle);
                    } else {
                        dialogData = bundle;
                    }
                    showDialog(overlayId, dialogData);
                }
            }
        }
    }

    /**
     * Existing entries are kept, so several screens saving into one bundle build a single list,
     * each entry tagged with its screen's persistence key. For example, two open dialogs here add
     * two entries.
     */
    private void storePersistentDialogIds(final Bundle bundle) {
        // Append our dialog ids to any KEY_DIALOG_IDS already stored in the bundle
        ArrayList<OverlayStorageKey> bundleKeysArray = bundle.getParcelableArrayList(KEY_DIALOG_IDS);

        if (bundleKeysArray == null) {
            // create new bundle for our dialogs
            bundleKeysArray = new ArrayList<>();
        }

        final int dialogsSize = mDialogs.size();
        for (int i = 0; i < dialogsSize; ++i) {
            final OverlayStorageKey overlayStorageKey = new OverlayStorageKey(getPersistenceKey(), mDialogs.keyAt(i));
            bundleKeysArray.add(overlayStorageKey);
        }

        bundle.putParcelableArrayList(KEY_DIALOG_IDS, bundleKeysArray);
    }

    protected void checkWiFiWarning() {
        // Warns only when the presenter reports Wi-Fi-only registration and no Wi-Fi. For example,
        // after a warning at 10000 ms a check at 14000 ms is skipped (gap 4000), while one at
        // 15001 ms shows it again; showDialog also refuses while the warning is still open.
        if (getPresenter().isWifiOnlyRegistration() && getPresenter().noWiFiConnectivity()) {
            final long now = new Date().getTime();
            // prevent time window for displaying warning again
            if (now - mPreviousShowTime > SHOW_WI_FI_WARNING_WINDOW) {
                mPreviousShowTime = now;
                showDialog(DIALOG_WIFI_WARNING);
            }
        }
    }

    /**
     * Static, so the throttle window is shared by every screen in the process.
     */
    private static long mPreviousShowTime = 0;

    protected void abortScreenCreation() {
        // Posted, so the current callback finishes before the screen leaves. Inside a dialog the
        // dialog closes; otherwise the coordinator goes up.
        post(() -> {
            if (isInsideDialog()) {
                dismissScreenHolderDialog();
            } else {
                getCoordinator().flow().goUp();
            }
        });
    }

    public GlideRequests getGlideSafe(){
        GlideRequests glide = null;
        // Glide is bound to the activity when possible. If that throws, for example because
        // getActivity has no activity, the error is reported and an application-scoped request
        // manager is returned instead.
        try {
            glide = GlideApp.with(getActivity());
        } catch (Exception e){
            CrashInDebug.with(getName(), e);
            glide = GlideApp.with(BriaGraph.application);
        }
        return glide;
    }
}
