package com.lanvino.common.controller.settings.branding

import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ISettingsReader

/**
 * The account templates on offer: a generic one for each account type, and those a brand or
 * provisioning adds (a template added with the id of an existing one replaces it).
 */
class AccountTemplatesProvider {

    private val mTemplates = LinkedHashMap<String, AccountTemplate>()

    init {
        EAccountType.values().forEach { type ->
            val template = AccountTemplate(genericTemplateId(type))
            template.accountType = type
            template.templateType = EAccTemplateType.Generic
            template.name = type.name
            when (type) {
                EAccountType.Sip -> template[EAccountSetting.IsSMS] = true
                EAccountType.Xmpp -> template[EAccountSetting.IsIMPresence] = true
                EAccountType.SmsApi -> template[EAccountSetting.IsSMS] = true
            }
            mTemplates[template.id] = template
        }
    }

    /** Every template, generic ones first, then in the order added. */
    val accountTemplates: List<AccountTemplate>
        @Synchronized get() = mTemplates.values.toList()

    @Synchronized
    fun addAccountTemplate(template: AccountTemplate) {
        mTemplates[template.id] = template
    }

    @Synchronized
    fun getGenericTemplate(type: EAccountType): AccountTemplate = mTemplates.getValue(genericTemplateId(type))

    /**
     * The template the account was made from, found by the id it carries
     * (EAccountSetting.TemplateId); an account whose template is no longer on offer gets the
     * generic SIP template.
     */
    @Synchronized
    fun getAccountTemplate(account: ISettingsReader<EAccountSetting>): AccountTemplate =
        mTemplates[account.getStr(EAccountSetting.TemplateId)] ?: getGenericTemplate(EAccountType.Sip)

    /** The same lookup for an account's stored data (the accounts list works on AccountData). */
    @Synchronized
    fun getAccountTemplate(account: AccountData): AccountTemplate =
        mTemplates[account.getStr(EAccountSetting.TemplateId)] ?: getGenericTemplate(EAccountType.Sip)

    private fun genericTemplateId(type: EAccountType) = "generic_" + type.name.toLowerCase(java.util.Locale.ROOT)
}
