package com.lanvino.common.controller.presence

import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.Optional
import com.counterpath.sdk.pb.Presence
import com.counterpath.sdk.pb.Xmpp

/**
 * The presence the user shows, worked out again whenever one of the inputs changes:
 * - with IM presence off, or no account that carries presence registered, the user is Offline,
 *   except that a chosen DoNotDisturb stays while a SIP account can still refuse calls with it;
 * - otherwise the user's choice holds (the saved presence, else the current one when it is one of
 *   the offered statuses, else the branded online status), DoNotDisturb falling back to online
 *   when it cannot be honoured;
 * - when the app manages presence, a call in progress (ringing or connected) shows OnThePhone, but
 *   never over DoNotDisturb or AppearOffline, which the user chose to hide behind.
 * The user's note is kept throughout, except when going Offline.
 */
fun calcPresence(
    manageByAppIsOn: Boolean,
    brandedOnlineStatus: EPresenceStatus,
    presenceStatuses: List<EPresenceStatus>,
    currentPresence: OwnPresence,
    isIMPresenceOn: Boolean,
    anAccountSupportingPresenceIsRegistered: Boolean,
    canChangeStatusToDnD: Boolean,
    phoneState: IPhoneCtrlEvents.EPhoneState,
    presenceFromSettings: Optional<OwnPresence>
): OwnPresence {
    val chosen = when {
        presenceFromSettings.hasValue -> presenceFromSettings.value
        currentPresence.status in presenceStatuses -> currentPresence
        else -> OwnPresence(brandedOnlineStatus, currentPresence.realPresenceNote)
    }
    if (!isIMPresenceOn || !anAccountSupportingPresenceIsRegistered) {
        return if (canChangeStatusToDnD && chosen.status == EPresenceStatus.DoNotDisturb) chosen
        else OwnPresence(EPresenceStatus.Offline, "")
    }
    var status = chosen.status
    if (status == EPresenceStatus.DoNotDisturb && !canChangeStatusToDnD) status = brandedOnlineStatus
    if (!status.isOnline && status != EPresenceStatus.AppearOffline) status = brandedOnlineStatus
    if (manageByAppIsOn && phoneState != IPhoneCtrlEvents.EPhoneState.eIdle &&
        status != EPresenceStatus.DoNotDisturb && status != EPresenceStatus.AppearOffline) {
        status = EPresenceStatus.OnThePhone
    }
    return if (status == chosen.status) chosen else OwnPresence(status, chosen.realPresenceNote)
}

/** The XMPP canned presence (Xmpp.CannedPresence_*) that shows a status to XMPP contacts. */
fun getXmppSdkCannedPresenceFromUiPresence(status: EPresenceStatus): Int = when (status) {
    EPresenceStatus.Unknown, EPresenceStatus.Available, EPresenceStatus.Connected -> Xmpp.CannedPresence_Available
    EPresenceStatus.Away, EPresenceStatus.Idle, EPresenceStatus.BeRightBack, EPresenceStatus.OutToLunch,
    EPresenceStatus.Other -> Xmpp.CannedPresence_Away
    EPresenceStatus.OnVacation, EPresenceStatus.OnHoliday -> Xmpp.CannedPresence_ExtendedAway
    EPresenceStatus.Busy, EPresenceStatus.OnThePhone, EPresenceStatus.DoNotDisturb -> Xmpp.CannedPresence_DoNotDisturb
    EPresenceStatus.AppearOffline, EPresenceStatus.Offline -> Xmpp.CannedPresence_Unavailable
}

/**
 * The SIP presence code (Presence.PresenceStatus_*) published for a status. SIP has fewer
 * statuses: the away family publishes Away, offline ones NotAvailable.
 */
fun mapPresenceStatus(status: EPresenceStatus): Int = when (status) {
    EPresenceStatus.Unknown -> Presence.PresenceStatus_Unknown
    EPresenceStatus.Available, EPresenceStatus.Connected -> Presence.PresenceStatus_Available
    EPresenceStatus.Busy -> Presence.PresenceStatus_Busy
    EPresenceStatus.OnThePhone -> Presence.PresenceStatus_OnThePhone
    EPresenceStatus.DoNotDisturb -> Presence.PresenceStatus_DoNotDisturb
    EPresenceStatus.Away, EPresenceStatus.Idle, EPresenceStatus.BeRightBack, EPresenceStatus.OutToLunch,
    EPresenceStatus.OnVacation, EPresenceStatus.OnHoliday, EPresenceStatus.Other -> Presence.PresenceStatus_Away
    EPresenceStatus.AppearOffline, EPresenceStatus.Offline -> Presence.PresenceStatus_NotAvailable
}

/**
 * The status for a SIP presence code received from a buddy; Available reads as the brand's online
 * status. A code SIP does not define gives Other, for the caller to read the PIDF document itself.
 */
fun mapPresenceStatus(sdkStatus: Int, settings: ISettingsReader<ESetting>): EPresenceStatus = when (sdkStatus) {
    Presence.PresenceStatus_Unknown -> EPresenceStatus.Unknown
    Presence.PresenceStatus_Available -> EPresenceStatus.getBrandedOnlineStatus(settings)
    Presence.PresenceStatus_Busy -> EPresenceStatus.Busy
    Presence.PresenceStatus_Away -> EPresenceStatus.Away
    Presence.PresenceStatus_OnThePhone -> EPresenceStatus.OnThePhone
    Presence.PresenceStatus_DoNotDisturb -> EPresenceStatus.DoNotDisturb
    Presence.PresenceStatus_NotAvailable -> EPresenceStatus.Offline
    else -> EPresenceStatus.Other
}

/**
 * The text of the first element named tag (as written, e.g. "rpid:other"; an unprefixed name also
 * matches it under any prefix) in a presence document, entities decoded and trimmed; null when
 * there is no such element. A plain scan rather than a parser, as PIDF from the network is often
 * not namespace-correct.
 */
fun findTagValueInXml(xml: String?, tag: String): String? {
    if (xml.isNullOrEmpty()) return null
    val name = Regex.escape(tag)
    val qualified = if (tag.contains(':')) name else "(?:[\\w.-]+:)?$name"
    val match = Regex("<($qualified)(?:\\s[^>]*)?>(.*?)</\\1\\s*>", RegexOption.DOT_MATCHES_ALL).find(xml) ?: return null
    return match.groupValues[2]
        .replace(Regex("<!\\[CDATA\\[(.*?)]]>", RegexOption.DOT_MATCHES_ALL), "$1")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
        .trim()
}
