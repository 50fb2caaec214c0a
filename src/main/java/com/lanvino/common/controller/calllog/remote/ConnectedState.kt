/*
 * Passes a connection update only when its current state is Connected, so streams filtered with it
 * ignore every other state.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.ConnectionStateUpdate
import com.lanvino.common.controller.remotesync.ERemoteSyncState

import io.reactivex.functions.Predicate

object ConnectedState : Predicate<ConnectionStateUpdate> {
    override fun test(upd: ConnectionStateUpdate): Boolean {
        return upd.currentState === ERemoteSyncState.Connected
    }

}
