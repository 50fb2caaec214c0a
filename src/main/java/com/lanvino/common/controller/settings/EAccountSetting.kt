package com.lanvino.common.controller.settings

import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.controller.settings.core.types.SettingType.Companion.BOOL
import com.lanvino.common.controller.settings.core.types.SettingType.Companion.ENUM
import com.lanvino.common.controller.settings.core.types.SettingType.Companion.INT
import com.lanvino.common.controller.settings.core.types.SettingType.Companion.STR

/**
 * The settings of one account, each with its type and the value an account has until a template
 * or the user sets one. Enum settings hold a constant's name: DtmfType an EDtmfType, SipTransport
 * an ESipTransportType, TemplateType an EAccTemplateType. TemplateId names the AccountTemplate the
 * account was made from (an AccountTemplate sets it on itself). Refresh intervals and
 * XmppKeepalive are in seconds.
 */
enum class EAccountSetting(val type: SettingType, val defaultValue: Any?) {
    AccountBalanceUrl(STR, ""),
    AccountName(STR, ""),
    AlwaysOfferVideo(BOOL, false),
    BwPassword(STR, ""),
    BwUserName(STR, ""),
    CertPublicKeysAccepted(STR, ""),
    CertPublicKeysRequired(STR, ""),
    Disable3gCallAcc(BOOL, false),
    DisplayName(STR, ""),
    Domain(STR, ""),
    DtmfType(ENUM, "RFC"),
    Enabled(BOOL, true),
    FeatureAccountBalanceAcc(BOOL, false),
    GenbandAccDisableCallTransfer(BOOL, false),
    GenbandAccEnableCMCS(BOOL, false),
    GenbandAccEnableCMVoIP(BOOL, false),
    GenbandAccEnableCallGrabber(BOOL, false),
    GenbandAccEnableClickToCall(BOOL, false),
    GenbandAccEnableMeetMeConference(BOOL, false),
    GenbandAccEnablePersonalAddressBook(BOOL, false),
    GenbandAccEnablePushToCell(BOOL, false),
    GenbandAccEnableSingleStageDialing(BOOL, false),
    GenbandAccEnableWifiCM(BOOL, false),
    GenbandAccGrabCallEnabled(BOOL, false),
    GenbandAccGrabCallSipUri(STR, ""),
    GenbandAccIgnoreSopiCertVerify(BOOL, false),
    GenbandAccMeetMeAccessCode(STR, ""),
    GenbandAccMeetMeConferenceSipUri(STR, ""),
    GenbandAccSopiServer(STR, ""),
    GenbandAccWifiCallingMode(INT, 0),
    GenbandMobileDataCallingMode(INT, 0),
    GenbandMobileDn(STR, ""),
    GenbandPresenceListUri(STR, ""),
    GenbandPresenceMode(INT, 0),
    HandOffNumber(STR, ""),
    Hardwired(BOOL, false),
    IpVersionTypeMobile(INT, 0),
    IpVersionTypeWifi(INT, 0),
    IsIMPresence(BOOL, false),
    IsPresenceAgent(BOOL, false),
    IsSMS(BOOL, false),
    MwiSubscription(BOOL, true),
    OutProxy(STR, ""),
    Password(STR, ""),
    Points(STR, ""),
    ProvisioningDialPlan(STR, ""),
    PublishRefresh(INT, 3600),
    PullCallEnabled(BOOL, false),
    PushAccountUUID(STR, ""),
    RemoteSyncEnabled(BOOL, false),
    RemoteSyncPassword(STR, ""),
    RemoteSyncServer(STR, ""),
    RemoteSyncSupported(BOOL, false),
    ServingClusterUrl(STR, ""),
    SipTransport(ENUM, "UDP"),
    SplitSMS(BOOL, true),
    SubscribeRefresh(INT, 3600),
    TemplateId(STR, ""),
    TemplateType(ENUM, null),
    UsePushNotifications(BOOL, false),
    UserName(STR, ""),
    VMNumber(STR, ""),
    VerifyTlsCert(BOOL, true),
    VideoEnabled(BOOL, true),
    XmppKeepAliveUsePing(BOOL, false),
    XmppKeepalive(INT, 30),
    XmppPriority(INT, 0),
    XmppResource(STR, ""),
    /** The account's SIP traffic goes through the Stretto tunnel, which keeps it reachable. */
    StrettoTunnelEnabled(BOOL, false);
}
