/*
 * Coordinates the call screens: it hosts child screens and routes back, up and goTo navigation
 * among them. It also opens the add-call, transfer, stats, DTMF and PIN-entry dialogs. It handles
 * the lock-screen flags, an optional wake lock and keep-screen-on across the lifecycle. `onCreate`
 * registers a local kill broadcast and a background watcher that silences the ringtone, and
 * `onDestroy` undoes both. `onStart` and `onStop` toggle keep-screen-on and call heads as a pair.
 * The activity task closes on a kill broadcast, no remaining calls, a failed collab subscribe or a
 * successful PIN entry, though collab state can keep it open in the first two cases.
 */
package com.lanvino.voip.ui.call.screens;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.CallUiActive;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.presenters.AbstractCallCoordinatorPresenter;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.dialer.DialerScreen;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import static com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_CALL_MICROPHONE;

public abstract class AbstractCallCoordinatorScreen<PresenterType extends AbstractCallCoordinatorPresenter> extends AbstractCallScreen<PresenterType> implements ICoordinator, INavigationFlow {

    /**
     * Each of these four ids maps to one `ECallScreenList` entry in `createDialog`, and
     * `dismissOverlayScreens` closes all four.
     */
    protected final static int DIALOG_ADD_CALL = 0xd10001;
    protected final static int DIALOG_TRANSFER_CALL = 0xd10002;
    protected final static int DIALOG_CALL_STATS = 0xd10003;
    protected final static int DIALOG_DTMF = 0xd10004;
    private static final String TAG = "AbstractCallCoordinatorScreen";
    /**
     * Created lazily in `setUnlockedScreenState` and released in `restoreScreenLockState`.
     */
    protected PowerManager.WakeLock mIncomingCallWakeLock;

    private BroadcastReceiver mKillActivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The else branch logs and keeps the screen both for any other action and when the
            // activity is no longer living.
            if ("ACTION_KILL_CALL_ACTIVITY".equals(intent.getAction())
                    && AndroidUtils.isActivityLiving(getActivity())) {

                // Example: a collab call outside picture-in-picture stays open, and so does a
                // failed collab connection in any mode; a plain call in picture-in-picture is
                // closed.
                if ((!AndroidUtils.isInPictureInPictureMode(getActivity())
                        && (getPresenter().isCollabConnectionAvailable() || getPresenter().isCollabCall()))
                        || getPresenter().isCollabConnectionFailed()) {
                    //Collab screens outside of PIP mode, or with a failed collab connection, are kept alive
                    Log.i(TAG, "mKillActivityReceiver: " + "ACTION_KILL_CALL_ACTIVITY - keeping collab screen alive");
                    return;
                }
                Log.i(TAG, "Kill Call Activity Receiver: killing " + getActivity().toString());
                // The lock-screen flags and the wake lock are cleared before the task is removed,
                // so they do not outlive the call screen.
                restoreScreenLockState();
                getActivity().finishAndRemoveTask();
            } else {
                Log.i(TAG, "Kill Call Activity Receiver: NOT killing " + getActivity().toString());
            }
        }
    };

    @Override
    public void onPresenterEvent(PresenterEvent aEvent) {
        super.onPresenterEvent(aEvent);
        if (aEvent.getType() == AbstractCallPresenter.Events.NO_CALLS) {

            // Unlike the kill receiver, this check ignores picture-in-picture mode and a failed
            // collab connection.
            if (getPresenter().isCollabConnectionAvailable() || getPresenter().isCollabCall()) {
                Log.i(TAG, "onPresenterEvent: " + aEvent.getType().toString() + " - keeping collab screen alive");
                return;
            }
            restoreScreenLockState();
            getActivity().finishAndRemoveTask();

        } else if (aEvent.getType() == AbstractCallPresenter.Events.NOTIFICATION) {
            toastLong(String.valueOf(aEvent.getData()));
        } else if (aEvent.getType() == AbstractCallPresenter.Events.REMOTE_HELD ||
                aEvent.getType() == AbstractCallPresenter.Events.CALL_ENDED) {
            dismissOverlayScreens();
        } else if (aEvent.getType() == AbstractCallCoordinatorPresenter.Events.PIN_REQUIRED_DIALOG) {
            Bundle args = new Bundle();
            // The PIN screen's answer comes back through `onNewMessage`.
            args.putInt("pin_entry_mode", 2);
            showScreenForResult(ECallScreenList.PIN_ENTRY, args);
        } else if (aEvent.getType() == AbstractCallCoordinatorPresenter.Events.COLLAB_SUBSCRIBE_FAILED) {
            restoreScreenLockState();
            // The task is finished before the toast is shown; the toast uses the event data as its
            // text.
            getActivity().finishAndRemoveTask();
            toastLong(String.valueOf(aEvent.getData()));
        } else if (aEvent.getType() == AbstractCallCoordinatorPresenter.Events.COLLAB_CALL_ERROR) {
            toastLong(String.valueOf(aEvent.getData()));
        }
    }

    @Override
    public boolean goBack(Bundle args) {
        // While a collab connection exists with no collab call, no active call and no PIN pending,
        // back is consumed and nothing moves.
        if (getPresenter().isCollabConnectionAvailable() && !getPresenter().isCollabCall() && !getPresenter().isActiveCall() && !getPresenter().isPinRequired()) {
            return true;
        }
        IScreenEnum active = getActiveScreen();
        if (active == null) {
            return false;
        }

        AbstractScreen activeChild = getScreenManager().getScreen(active);
        if (activeChild == null) {
            return false;
        }

        //Delegate back to child's onBackPressed
        if (!activeChild.onBackPressed(false)) {
            IScreenEnum next = activeChild.getParent();
            if (next == null) return false;
            setActiveScreen(getScreenManager().getScreenBranding().brand(next));
        }
        return true;
    }

    @Override
    public boolean goUp(Bundle args) {
        // Up is consumed without navigating while a collab connection exists outside a collab
        // call.
        if (getPresenter().isCollabConnectionAvailable() && !getPresenter().isCollabCall()) return true;
        IScreenEnum active = getActiveScreen();
        if (active == null) {
            restoreScreenLockState();
            // Uses `finish` rather than `finishAndRemoveTask`, so with no screen above, the task
            // itself is kept.
            getActivity().finish();
            return true;
        }

        IScreenEnum up = active.getParent();
        if (up == null) {
            restoreScreenLockState();
            getActivity().finish();
            return true;
        }

        setActiveScreen(getScreenManager().getScreenBranding().brand(up));
        return true;
    }

    @Override
    public void goTo(IScreenEnum aNext, Bundle args) {
        // `aNext` must be an `ECallScreenList` value, or the cast throws.
        ECallScreenList next = (ECallScreenList) aNext;

        // A null bundle is replaced, so each dialog case can add its flag.
        args = args != null ? args : new Bundle();
        switch (next) {
            case ADD_CALL:
                args.putBoolean(DialerScreen.Companion.getKEY_ADD_CALL(), true);
                showDialog(DIALOG_ADD_CALL, args);
                break;
            case TRANSFER_CALL:
                args.putBoolean(DialerScreen.Companion.getKEY_TRANSFER_CALL(), true);
                showDialog(DIALOG_TRANSFER_CALL, args);
                break;
            case CALL_STATS:
                args.putBoolean("ORIGIN_CALL_SCREEN", true);
                showDialog(DIALOG_CALL_STATS, args);
                break;
            case DIALER_DTMF:
                args.putBoolean(DialerScreen.Companion.getKEY_DTMF_MODE(), true);
                showDialog(DIALOG_DTMF, args);
                break;
            case DTMF:
            case CALL_COORDINATOR_PHONE:
            case CALL_COORDINATOR_TABLET:
            case CALL:
            case CONVERSATION:
            case GENBAND_CALL:
            case GENBAND_CALL_COORDINATOR_TABLET:
            case VIDEO:
            case VIDEO_TABLET:
            case QUICK_RESPONSES:
            case GENBAND_CALL_COORDINATOR_PHONE:
            case BUDDY_PICKER:
            case COLLAB_PARTICIPANT_LIST:
            case COLLAB_VIDEO_SETTINGS:
                // These screens are only logged; the flow opens none of them.
                debug("Can't go to " + next.toString() + " using flow");
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle aSavedState) {
        super.onCreate(aSavedState);
        if (!checkPermission(Manifest.permission.RECORD_AUDIO)) {
            // Asks for the microphone once at creation if it is not yet granted; the result comes
            // back under `CP_PERMISSION_CALL_MICROPHONE`.
            requestPermission(Manifest.permission.RECORD_AUDIO, CP_PERMISSION_CALL_MICROPHONE,
                    getString(R.string.tPermissionMicrophone));
        }

        // Registered on the application context, and `onDestroy` unregisters the same receiver
        // instance the same way.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(mKillActivityReceiver,
                        new IntentFilter("ACTION_KILL_CALL_ACTIVITY"));
        CallUiActive.INSTANCE.setActive(true);
        // Only transitions to Background pass the filter and are handled on the main thread;
        // errors go to `CrashInDebug` instead of ending the app.
        mBackgroundOrForegroundObservableDisposable = BriaGraph.INSTANCE
                .getBackgroundOrForegroundObservable().getObservable()
                .filter(state -> state == BackgroundOrForegroundState.Background)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        state -> {
                            final boolean isSilenced = getPresenter().silenceRingtone();
                            debug("Muted ringtone (" + isSilenced + ") due to app in background");
                        },
                        error -> CrashInDebug.with(TAG, error)
                );
    }

    @Override
    public void onDestroy(boolean aFinishing) {
        super.onDestroy(aFinishing);
        // Both steps undo what `onCreate` set up, so the receiver and the subscription do not
        // outlive the screen.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mKillActivityReceiver);
        dispose(mBackgroundOrForegroundObservableDisposable);
    }

    @Override
    public void onStart(Bundle aSavedState) {
        // Device orientation is set up before the base `onStart` runs.
        getPresenter().setupDeviceOrientation();
        super.onStart(aSavedState);
        if (getPresenter().shouldUnlockScreen()) {
            setUnlockedScreenState();
        }
        keepScreenOn(true);
        // Call heads are hidden while this screen is started, and `onStop` shows them again.
        getPresenter().setCallHeadsVisible(false);
        //An incoming call dismisses any overlay dialogs
        if (getPresenter().hasIncomingCall()) {
            dismissOverlayScreens();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CallUiActive.INSTANCE.setActive(true);
    }

    private Disposable mBackgroundOrForegroundObservableDisposable;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_POWER:
                final boolean isSilenced = getPresenter().silenceRingtone();
                debug("Muted ringtone (" + isSilenced + ") due to key press " + Integer.toHexString(keyCode));
                // Returns false without calling super, so the key press is reported as unhandled
                // after the ringtone is silenced.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause(boolean aFinishing) {
        super.onPause(aFinishing);
        // Asks the presenter to refresh the page indicator when the screen pauses.
        getPresenter().requestViewPropertiesUpdate(R.id.call_screen_page_indicator);
    }

    @Override
    public void onStop(final boolean aFinishing) {
        super.onStop(aFinishing);
        CallUiActive.INSTANCE.setActive(false);
        keepScreenOn(false);
        getPresenter().setCallHeadsVisible(true);
    }

    @Override
    protected Dialog createDialog(int aDialogId, Bundle aArgs) {
        ECallScreenList dialogScreen;
        switch (aDialogId) {
            case DIALOG_ADD_CALL:
                dialogScreen = ECallScreenList.ADD_CALL;
                break;
            case DIALOG_TRANSFER_CALL:
                dialogScreen = ECallScreenList.TRANSFER_CALL;
                break;
            case DIALOG_CALL_STATS:
                dialogScreen = ECallScreenList.CALL_STATS;
                break;
            case DIALOG_DTMF:
                dialogScreen = ECallScreenList.DIALER_DTMF;
                break;
            default:
                // Any id other than the four call dialogs goes to the base class.
                return super.createDialog(aDialogId, aArgs);
        }

        // Landscape phones get style 4 and every other layout gets 8.
        int style = AndroidUtils.isLandscape(getActivity()) && AndroidUtils.Screen.isPhone(getActivity()) ?
                4 : 8;
        // The dialer (add call, transfer, DTMF) has no title in a dialog.
        return ScreenHolderDialog.builder(getActivity())
                .screen(dialogScreen)
                .style(style)
                .showTitle(dialogScreen == ECallScreenList.CALL_STATS)
                .bundle(aArgs)
                .build();
    }

    @Override
    protected ScreenHolderDialog createDialogForResult(IScreenEnum aScreen, Bundle aArgs) {
        ScreenHolderDialog dialog;

        if (aScreen == ECallScreenList.PIN_ENTRY) {
            // PIN entry always uses style -1, whatever the orientation or device.
            int dialogStyle = -1;
            dialog = ScreenHolderDialog.builder(getActivity())
                    .screen(aScreen)
                    .style(dialogStyle)
                    .bundle(aArgs)
                    .build();
        } else {
            return super.createDialogForResult(aScreen, aArgs);
        }

        return dialog;
    }

    protected abstract void setActiveScreen(IScreenEnum aScreen);

    protected abstract IScreenEnum getActiveScreen();

    private void dismissOverlayScreens() {
        // When the presenter reports that dialogs may not be dismissed, every overlay stays open.
        if(!getPresenter().canDismissDialogs()) return;

        dismissDialog(DIALOG_ADD_CALL);
        dismissDialog(DIALOG_TRANSFER_CALL);
        dismissDialog(DIALOG_CALL_STATS);
        dismissDialog(DIALOG_DTMF);
    }

    @Override
    public boolean onBackPressed(boolean isDestory) {
        // From API 26, when picture-in-picture is possible, back shrinks the call into
        // picture-in-picture and brings up `MainActivity` in front of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canEnterPipMode()) {
            enterPipMode();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                getActivity().startActivity(intent);
                return true;
        }

        // `flow().goBack()` ends in this class's `goBack`, which returns false when there is no
        // active screen, child or parent to move to.
        if (!flow().goBack()) {
            // Nothing left to go back to - finish and return to the main screen
            restoreScreenLockState();
            getActivity().finish();
            Intent intent = new Intent(getActivity(), MainActivity.class);
            getActivity().startActivity(intent);
        }

        // Back is always reported as handled, whichever branch ran.
        return true;
    }

    protected void setUnlockedScreenState() {

        debug("Unlocking screen..");
        // The wake lock is built once per screen and is acquired only when not already held, so
        // repeated unlocks do not stack acquisitions; it has no timeout and stays held until
        // `restoreScreenLockState` releases it.
        if (getPresenter().shouldUseIncomingWakeLock()) {
            final PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (mIncomingCallWakeLock == null) {
                mIncomingCallWakeLock = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
            }

            if (!mIncomingCallWakeLock.isHeld()) {
                mIncomingCallWakeLock.acquire();
                debug("Acquired incoming wakelock");
            }
        }

        // These three flags let the window show over the lock screen, dismiss the keyguard and
        // turn the display on; `restoreScreenLockState` clears the same three.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    protected void restoreScreenLockState() {
        debug("Locking screen..");
        if (getPresenter().shouldUseIncomingWakeLock()) {
            // Release is called only on a created, held lock, so calling this without a prior
            // unlock does nothing to the wake lock.
            if (mIncomingCallWakeLock != null && mIncomingCallWakeLock.isHeld()) {
                mIncomingCallWakeLock.release();
                debug("Released incoming wakelock");
            }
        }

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    protected void keepScreenOn(boolean shouldKeepOn) {
        if (shouldKeepOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onNewMessage(Bundle aMessage, IScreenEnum aFrom) {
        super.onNewMessage(aMessage, aFrom);
        // `containsKey` is checked first, so a message without the result does nothing;
        // `getBoolean` alone would return false for a missing key.
        if (aFrom == ECallScreenList.PIN_ENTRY && aMessage.containsKey("PIN_ENTRY_RESULT")
                && aMessage.getBoolean("PIN_ENTRY_RESULT")) {
            //Successful pin entry - remove the collab overlay and close the call task
            getPresenter().removeCollabOverlay();
            restoreScreenLockState();
            getActivity().finishAndRemoveTask();
        }
    }
}
