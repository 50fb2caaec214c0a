package com.lanvino.common.controller.phone

/**
 * Events of the phone controller that callers compare against, such as the phone's overall state.
 */
interface IPhoneCtrlEvents {

    /** The phone as a whole: no call, a call ringing in, or at least one call placed or answered. */
    enum class EPhoneState {
        eIdle,
        eRinging,
        eInCall
    }
}
