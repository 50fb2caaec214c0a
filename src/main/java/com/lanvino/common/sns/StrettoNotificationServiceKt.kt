/*
 * Builds the SDK ChannelSettings for the notification channel from the group, username, WebSocket
 * settings, push token and license key, plus the provisioning password, locale, package name and
 * hashed device id. The group comes from the provisioned value, or from the username's domain when
 * that value is empty. The product code depends on FeatureX. JvmName fixes the class name that
 * Java callers see.
 */
@file:JvmName("StrettoNotificationServiceKt")

package com.lanvino.common.sns

import android.content.Context

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.counterpath.sdk.pb.NotificationService
import com.counterpath.sdk.pb.NotificationService.ChannelSettings
import com.counterpath.sdk.pb.WebSocketSettings

internal const val TAG = "StrettoNotificationService"

/**
 * Stretto notification service group name is calculated as follows:
 * Take the specified "snsGroup" provisioning option and if it's empty
 * use the domain part of the sip address as an SNS group.
 */
fun calcStrettoNotificationServiceGroupName(
        provisionedValue: String,
        username: String)
        : String {
    // For example, a provisioned value of "team" is used whatever the username is, while an empty
    // value takes the domain part of the username.
    return if(provisionedValue.isNotEmpty()) provisionedValue else SipAddressUtils.getDomain(username, true)
}

internal fun createChannelSettings(
        context: Context,
        provisionedSnsGroup: String,
        username: String,
        settings: ISettingsReader<ESetting>,
        webSocketSettings: WebSocketSettings,
        pushToken: String,
        provisionedLicenseKey: String?)
        : NotificationService.ChannelSettings {
    val snsGroup = calcStrettoNotificationServiceGroupName(provisionedSnsGroup, username)
    val authInfo = ChannelSettings.AuthInfo()
    authInfo.groupName = snsGroup
    authInfo.userName = username
    // Read when the settings are built, not observed, so only a later rebuild picks up a new
    // password.
    authInfo.password = settings.getStr(ESetting.ProvisioningPassword)

    val appId = context.packageName

    val buildInfo = ChannelSettings.BuildInfo()
    buildInfo.productCode = getProductCode(settings)
    buildInfo.licenseKey = provisionedLicenseKey
    buildInfo.locale = AndroidUtils.getCurrentLocale(context).toLanguageTag()
    buildInfo.applicationID = appId

    // The hashed device id fills the channel's deviceUUID.
    val deviceId = Utils.System.getHashedDeviceId(context)

    val pushInfo = ChannelSettings.PushInfo()
    pushInfo.pushType = 2
    pushInfo.pushToken = pushToken

    val channelSettings = ChannelSettings()
    channelSettings.authInfo = authInfo
    channelSettings.buildInfo = buildInfo
    channelSettings.deviceUUID = deviceId
    channelSettings.webSocketSettings = webSocketSettings
    channelSettings.pushInfo = pushInfo

    return channelSettings
}

private fun getProductCode(settings: ISettingsReader<ESetting>): String {
    // FeatureX alone picks between the two product codes.
    return if(settings.getBool(ESetting.FeatureX)) "BRIX" else "BRIA"
}
