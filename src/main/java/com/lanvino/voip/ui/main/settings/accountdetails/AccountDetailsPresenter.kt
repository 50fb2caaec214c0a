package com.lanvino.voip.ui.main.settings.accountdetails

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

/**
 * The details of one account (the account list opens them): an existing account to edit ("edit"
 * with its id), or a new account made from the template picked in the template list ("create"
 * with the template's name). [save] checks the fields, then updates the account, or creates it
 * through the account store, which registers it when enabled.
 */
class AccountDetailsPresenter : AbstractPresenter() {

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private var mAccount: Account? = null
    private var mTemplate: AccountTemplate? = null

    val isLoaded: Boolean
        get() = mAccount != null || mTemplate != null

    /** Finds what the screen shows; false when the account or template is gone. */
    fun load(mode: String?, accountId: Int, templateName: String?): Boolean {
        if (mode == MODE_EDIT) {
            mAccount = accounts.getAccount(accountId)
        } else {
            mTemplate = BriaGraph.settings.accountTemplatesProvider.accountTemplates.firstOrNull { it.name == templateName }
        }
        return isLoaded
    }

    /** The account's value of [setting], or the template's for a new account. */
    fun value(setting: EAccountSetting): String = mAccount?.getStr(setting) ?: mTemplate?.get(setting) ?: ""

    val title: String
        get() = mAccount?.getStr(EAccountSetting.AccountName)?.takeIf { it.isNotEmpty() }
            ?: mTemplate?.name ?: getString(R.string.tEmptyAccountName)

    /**
     * Keeps [values] in the account (or a new one): a user name and a domain are needed. Returns
     * null once saved, else what is wrong.
     */
    fun save(values: Map<EAccountSetting, String>): String? {
        val edited = values.mapValues { (setting, value) -> if (setting == EAccountSetting.Password) value else value.trim() }
        when {
            edited[EAccountSetting.UserName].isNullOrEmpty() -> return getString(R.string.tAccDetails_NoUserName)
            edited[EAccountSetting.Domain].isNullOrEmpty() -> return getString(R.string.tAccDetails_NoDomain)
        }
        val account = mAccount
        if (account != null) {
            if (accounts.getAccount(account.id) == null) return getString(R.string.tAccDetails_NotFound)
            val transaction = account.data.transaction
            edited.forEach { (setting, value) -> transaction.set(setting, value) }
            accounts.updateAccount(account, transaction)
            return null
        }
        val base = mTemplate ?: return getString(R.string.tAccDetails_NotFound)
        val template = AccountTemplate(base.id, base)
        edited.forEach { (setting, value) -> template[setting] = value }
        // An account holds only what is set in it, so a new one gets the setting's default (on) here.
        if (template[EAccountSetting.Enabled] == null) template[EAccountSetting.Enabled] = EAccountSetting.Enabled.defaultValue
        val result = accounts.createAccount(template)
        return result.error?.getMessage(context, AccountData("", template.accountType, template.settings))
    }

    companion object {
        const val MODE_EDIT = "edit"
    }
}
