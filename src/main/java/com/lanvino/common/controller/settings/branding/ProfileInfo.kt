package com.lanvino.common.controller.settings.branding

import com.lanvino.common.controller.settings.core.types.SettingTypeId

/**
 * A provisioning login kept for the profile list (ESetting.ProvisioningStoredProfiles). The
 * password is kept only while [keepPassword] is on.
 */
class ProfileInfo @JvmOverloads constructor(
    @JvmField @SettingTypeId("STR") var username: String = "",
    @JvmField @SettingTypeId("STR") var password: String? = null,
    @JvmField @SettingTypeId("BOOL") var keepPassword: Boolean = false
)
