package com.lanvino.common.controller.settings.branding

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.gui.EGuiElement
import java.util.EnumMap

/**
 * What a new account starts from: its type, the account settings to give it, and which of its
 * settings screens and elements are shown. A template marks itself on the account through
 * EAccountSetting.TemplateId (its [id]) and EAccountSetting.TemplateType, so the account's
 * template can be found again (AccountTemplatesProvider.getAccountTemplate).
 */
class AccountTemplate(val id: String) {

    /** A template with the given id holding a copy of everything [base] holds. */
    constructor(id: String, base: AccountTemplate) : this(id) {
        accountType = base.accountType
        name = base.name
        visibilities.putAll(base.visibilities)
        mSettings.putAll(base.mSettings)
        mSettings[EAccountSetting.TemplateId] = id
    }

    private val mSettings = LinkedHashMap<EAccountSetting, Any?>()

    init {
        mSettings[EAccountSetting.TemplateId] = id
    }

    var accountType: EAccountType = EAccountType.Sip

    var templateType: EAccTemplateType?
        get() = (mSettings[EAccountSetting.TemplateType] as? String)?.let { name -> EAccTemplateType.values().firstOrNull { it.name == name } }
        set(value) {
            set(EAccountSetting.TemplateType, value)
        }

    /** The name the template is listed under. */
    var name: String = ""

    /** Visibility of account screens and elements for accounts made from this template. */
    val visibilities: MutableMap<EGuiElement, EGuiVisibility> = EnumMap(EGuiElement::class.java)

    /** The account settings this template sets, each in its stored text form, in the order set. */
    val settings: Map<EAccountSetting, Any?> get() = mSettings

    /**
     * Sets [key] for accounts made from this template, in the form of the setting's type; null
     * removes it, so the account keeps the setting's default.
     */
    operator fun set(key: EAccountSetting, value: Any?) {
        if (value == null) mSettings.remove(key) else mSettings[key] = key.type.encode(value)
    }

    /** The text this template sets for [key], or null when it leaves the setting at its default. */
    operator fun get(key: EAccountSetting): String? = mSettings[key] as String?

    override fun toString(): String = "AccountTemplate($id, $accountType, $name)"
}
