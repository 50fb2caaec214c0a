package com.lanvino.common.controller.collaboration.account

import com.counterpath.sdk.pb.Account

/**
 * The state of a conference (VCCS) account, with the SDK's account status number each state has
 * ([stateId]), which account state events carry as their newState.
 */
enum class EAccountState(val stateId: Int) {
    REGISTERED(Account.AccountStatus_Registered),
    FAILURE(Account.AccountStatus_Failure),
    UNREGISTERED(Account.AccountStatus_Unregistered),
    REGISTERING(Account.AccountStatus_Registering),
    UNREGISTERING(Account.AccountStatus_Unregistering);

    companion object {
        /** The state with [stateId]; an unknown number counts as UNREGISTERED. */
        @JvmStatic
        fun fromStateId(stateId: Int): EAccountState = values().firstOrNull { it.stateId == stateId } ?: UNREGISTERED
    }
}
