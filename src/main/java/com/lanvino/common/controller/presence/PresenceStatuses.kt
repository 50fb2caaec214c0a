package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.EnumSet

/**
 * The statuses the user can choose for the own presence, in the order offered. Every account
 * type shows the brand's online status, Away, Busy, DoNotDisturb and AppearOffline; with an
 * enabled XMPP account the XMPP-only ones (OutToLunch, OnVacation, OnHoliday) are offered too.
 * Kept up to date as accounts and the Genband feature change, until shutdown.
 */
class PresenceStatuses(private val settings: Settings, private val accounts: IAccounts) {

    private val subject = BehaviorSubject.createDefault(compute())

    private val accountsObserver = IAccountsChangeObserver { _: AccountsChangeInfo -> subject.onNext(compute()) }
    private val settingsObserver = ISettingsObserver { subject.onNext(compute()) }

    init {
        accounts.attachChangeObserver(accountsObserver)
        settings.attachWeakObserver(settingsObserver, EnumSet.of(ESetting.FeatureGenband))
    }

    val list: List<EPresenceStatus> get() = subject.value ?: compute()

    /** The current list, then each change. */
    val observable: Observable<List<EPresenceStatus>> get() = subject.distinctUntilChanged()

    fun shutdown() {
        accounts.detachChangeObserver(accountsObserver)
        settings.detachObserver(settingsObserver)
    }

    private fun compute(): List<EPresenceStatus> {
        val hasXmpp = accounts.getAccounts(AccountsFilter.XMPP).any { it.isEnabled }
        return listOfNotNull(
            EPresenceStatus.getBrandedOnlineStatus(settings),
            EPresenceStatus.Away,
            EPresenceStatus.OutToLunch.takeIf { hasXmpp },
            EPresenceStatus.OnVacation.takeIf { hasXmpp },
            EPresenceStatus.OnHoliday.takeIf { hasXmpp },
            EPresenceStatus.Busy,
            EPresenceStatus.DoNotDisturb,
            EPresenceStatus.AppearOffline
        )
    }
}
