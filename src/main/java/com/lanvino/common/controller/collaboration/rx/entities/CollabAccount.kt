package com.lanvino.common.controller.collaboration.rx.entities

import com.counterpath.sdk.pb.VccsAccount
import com.lanvino.common.controller.collaboration.account.EAccountState

/**
 * A conference (VCCS) account about to be made in the SDK: [sdkSettings] say where and as whom it
 * connects, [id] is the SDK's handle once made ([NOT_CREATED] before), [state] its last known state.
 */
class CollabAccount(val sdkSettings: VccsAccount.AccountSettings) {
    var id: Int = NOT_CREATED

    var state: EAccountState = EAccountState.UNREGISTERED

    companion object {
        const val NOT_CREATED = -1
    }
}
