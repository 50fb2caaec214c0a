package com.lanvino.common.controller.settings.branding

/**
 * Where an account template comes from: the built-in generic one for an account type, the brand,
 * or provisioning. Stored on accounts as EAccountSetting.TemplateType.
 */
enum class EAccTemplateType {
    Generic,
    Branded,
    Provisioned
}
