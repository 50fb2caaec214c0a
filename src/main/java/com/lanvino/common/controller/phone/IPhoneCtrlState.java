package com.lanvino.common.controller.phone;

import com.lanvino.common.util.BriaError;

/**
 * The phone controller's state read by its callers, declared in Java so that Kotlin callers can
 * read it both as properties (phoneCtrl.callCount, phoneCtrl.lastError, phoneCtrl.phoneState, ...)
 * and through the getters (getCallCount(), getLastError(), getPhoneState(), ...), as the screens do.
 */
public interface IPhoneCtrlState {
    /** The calls not ended yet. */
    int getCallCount();

    /** Why the last call or call action failed, for the caller to show. */
    BriaError getLastError();

    /** Calls can be placed as call backs: the server rings this phone first, then the number. */
    boolean isCallbackEnabled();

    /** Idle, ringing or in a call, from the calls not ended yet. */
    IPhoneCtrlEvents.EPhoneState getPhoneState();
}
