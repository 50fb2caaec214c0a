/*
 * Turns the accounts controller's change callbacks into RxJava streams. A single observer,
 * attached at construction, splits each change report into added, removed and per-setting update
 * events, a primary-account event when that flag is set, a fresh full account list, and last a
 * bare change signal. Every subject is serialized, so onNext calls arriving from different threads
 * do not overlap.
 */
package com.lanvino.common.util

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.rx.GenericSignal

import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class AccountsRx(accounts: IAccounts) {

    /**
     * One item per changed setting, so an account with two changed settings yields two UpdateInfo
     * events.
     */
    data class UpdateInfo(val account: Account, val accountSetting: EAccountSetting)

    /**
     * Built with create and not createDefault, so it emits nothing until the first change report,
     * then replays the latest signal to each new subscriber.
     */
    private val anyChangeProcessor: FlowableProcessor<GenericSignal> = BehaviorProcessor.create<GenericSignal>().toSerialized()
    private val addedAccountsSubject: Subject<Account> = PublishSubject.create<Account>().toSerialized()
    private val removedAccountsSubject: Subject<Account> = PublishSubject.create<Account>().toSerialized()
    private val updatedAccountsSubject: Subject<UpdateInfo> = PublishSubject.create<UpdateInfo>().toSerialized()
    /**
     * Carries the primary account wrapped in Optional because RxJava 2 rejects null items, and
     * there may be no primary account.
     */
    private val primaryAccountChangeSubject: Subject<Optional<Account>> = PublishSubject.create<Optional<Account>>().toSerialized()
    /**
     * Seeded with the account list read at construction, so a subscriber gets a list at once even
     * before any change arrives.
     */
    private val accountsChangedSubject: Subject<List<Account>> = BehaviorSubject.createDefault(accounts.accounts).toSerialized()

    val addedAccountsObservable: Observable<Account>
        get() = addedAccountsSubject

    val removedAccountsObservable: Observable<Account>
        get() = removedAccountsSubject

    val updatedAccountsObservable: Observable<UpdateInfo>
        get() = updatedAccountsSubject

    val primaryAccountObservable: Observable<Optional<Account>>
        get() = primaryAccountChangeSubject

    val accountsObservable: Observable<List<Account>>
        get() = accountsChangedSubject

    /**
     * Exposes the processor itself rather than a read-only Flowable, so holders can also push
     * signals into it.
     */
    val anyChangeFlowable: FlowableProcessor<GenericSignal>
        get() = anyChangeProcessor

    private val accountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(changes: AccountsChangeInfo) {
            for (added in changes.getAddedAccounts())
                addedAccountsSubject.onNext(added)

            for (removed in changes.getRemovedAccounts())
                removedAccountsSubject.onNext(removed)

            for (updated in changes.getUpdatedAccounts()) {
                for (setting in changes.getChangedSettings(updated)) {
                    updatedAccountsSubject.onNext(UpdateInfo(updated, setting))
                }
            }

            if (changes.isPrimaryAccountChanged)
                primaryAccountChangeSubject.onNext(Optional.fromNullable(accounts.primaryAccount))

            // Sent after the granular events and before the change signal, so a listener woken by
            // anyChangeProcessor already finds the updated list here.
            accountsChangedSubject.onNext(accounts.accounts)

            anyChangeProcessor.onNext(GenericSignal)
        }
    }

    init {
        accounts.attachChangeObserver(accountsChangeObserver)
    }
}
