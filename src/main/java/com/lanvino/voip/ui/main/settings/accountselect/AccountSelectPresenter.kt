/*
 * Builds the rows for an account picker from the accounts that pass a configurable filter, marking
 * the chosen account and optionally attaching a new-message badge. A caller sets the filter,
 * selection and badge flag, which rebuilds the rows at once. Subscribing rebuilds them again and
 * attaches account observers, whose callbacks all rebuild the whole list. Each rebuild replaces
 * `items` and fires ACCOUNT_LIST_CHANGED so the view can re-read it.
 */
package com.lanvino.voip.ui.main.settings.accountselect

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.ui.main.misc.createBadgeInfo

class AccountSelectPresenter : AbstractPresenter() {

    /**
     * These three are getters, so each use reads the current object from the shared graphs rather
     * than a value captured at construction.
     */
    private val accounts          get() = BriaGraph.accounts
    private val accountIcons      get() = BriaSipGraph.accountIcons
    private val mwi               get() = BriaGraph.mwi

    enum class Events : IPresenterEventTypeEnum {
        ACCOUNT_LIST_CHANGED
    }

    /**
     * Replaced wholesale on each rebuild, never changed in place, so a view holding the old list
     * keeps a consistent snapshot.
     */
    var items = listOf<AccountSelectListItem>()

    private var mAccountsFilter: IAccountsFilter = AccountsFilter.ALL
    private var mSelectedAccount: Account? = null
    private var mShowBadgeInfo: Boolean = false

    /**
     * Each call rebuilds the rows and fires the change event, so the new filter, selection and
     * badge setting show up right away.
     */
    fun setAccountListConfig(filter: IAccountsFilter, selectedAccountId: Int, showBadgeInfo: Boolean) {
        mAccountsFilter = filter
        mSelectedAccount = accounts.getAccount(selectedAccountId)
        mShowBadgeInfo = showBadgeInfo
        refreshAccountItemList()
    }

    fun getSelectedAccountId(): Int {
        // -1 stands for no selection, so no row's id will match it in the rebuild.
        return mSelectedAccount?.id ?: -1
    }

    /**
     * The list is rebuilt before the observers are attached, so any change made while unsubscribed
     * is picked up.
     */
    override fun onSubscribe() = with(accounts) {
        super.onSubscribe()
        refreshAccountItemList()
        attachStateObserver(mAccountsStateObserver)
        attachChangeObserver(mAccountsChangeObserver)
    }

    override fun onUnsubscribe() = with(accounts) {
        super.onUnsubscribe()
        // Detaches in the reverse order of attaching; callbacks stop only after both calls.
        detachChangeObserver(mAccountsChangeObserver)
        detachStateObserver(mAccountsStateObserver)
    }

    private fun refreshAccountItemList() {
        // Every row is recreated, including its icons and badge, even if only one account changed.
        items = accounts.getAccounts(mAccountsFilter).map {
            AccountSelectListItem(
                account = it,
                id = it.id,
                selected = getSelectedAccountId() == it.id,
                mainIconDrawable = accountIcons.getAccountIcon(it),
                pushIconDrawable = accountIcons.getPushIcon(it, false),
                name = it.getStr(EAccountSetting.AccountName),
                badgeInfo = it.createBadgeInfo()
            )
        }
        firePresenterEvent(Events.ACCOUNT_LIST_CHANGED)
    }

    /**
     * Returns null when badges are off, so the message count is never queried then. The inner call
     * has two arguments, so it resolves to the imported helper rather than recursing.
     */
    private fun Account.createBadgeInfo(): BadgeInfo? {
        if (!mShowBadgeInfo) return null
        val messageCount = mwi.getCountOfNewMessagesFor(this)
        return createBadgeInfo(messageCount, context)
    }

    private val mAccountsChangeObserver = object : IAccountsChangeObserver {
        // Any account change, whatever its details, triggers a full rebuild.
        override fun onAccountsChanged(changeInfo: AccountsChangeInfo) {
            refreshAccountItemList()
        }
    }

    private val mAccountsStateObserver = object : IAccountsStateObserver {
        // Registration and channel state changes also trigger a rebuild, because the push icon and
        // main icon are derived per account.
        override fun onStateChanged(account: Account, newState: ERegistrationState) {
            refreshAccountItemList()
        }

        override fun onChannelStateChanged(
                account: Account,
                channelType: AbstractRegistrationManager.RegistrationChannelId,
                newState: IRegistrationChannelState
        ) {
            refreshAccountItemList()
        }
    }
}
