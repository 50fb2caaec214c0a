package com.lanvino.common.controller.collaboration.rx.api

import com.counterpath.sdk.pb.VccsAccount
import io.reactivex.Observable

/** The SDK's conference (VCCS) accounts, by handle. */
interface CollabAccountsSdkApi {
    /** Makes an account and returns its handle, [NOT_CREATED] when none could be made. */
    fun createAccount(): Int

    fun updateAccount(accountId: Int, settings: VccsAccount.AccountSettings): Boolean

    /** Connects the account; emits its state changes from then on. */
    fun enableAccount(accountId: Int): Observable<VccsAccount.VccsAccountStateChangedEvent>

    /** Disconnects the account; emits its state changes from then on. */
    fun disableAccount(accountId: Int): Observable<VccsAccount.VccsAccountStateChangedEvent>

    fun deleteAccount(accountId: Int): Boolean

    companion object {
        const val NOT_CREATED = -2147483647
    }
}
