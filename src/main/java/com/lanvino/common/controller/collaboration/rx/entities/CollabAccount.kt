package com.lanvino.common.controller.collaboration.rx.entities

import com.counterpath.sdk.pb.VccsAccount

/**
 * A conference (VCCS) account about to be made in the SDK: [sdkSettings] say where and as whom it
 * connects, [id] is the SDK's handle once made ([NOT_CREATED] before).
 */
class CollabAccount(val sdkSettings: VccsAccount.AccountSettings) {
    var id: Int = NOT_CREATED

    companion object {
        const val NOT_CREATED = -1
    }
}
