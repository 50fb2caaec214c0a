/*
 * Helpers that turn call log groups and entries into display data for the call list. Group helpers
 * resolve the remote address from the number plus the remote or account domain, without port.
 * Lookups for contacts, presence and the phone type all start from that address. Entry helpers
 * build localized text for call kind, date, duration, forwarding and recordings. Several group
 * helpers read the first or last element of callTypes or items, so those lists must be non-empty.
 */
package com.lanvino.voip.ui.main.calllog

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.format.DateUtils

import androidx.annotation.DrawableRes

import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R

import io.reactivex.Maybe

private const val TAG = "CallLogItemExtensions"

/**
 * Returns 0 when there is no buddyKey, no matching buddy, or no presence status, so callers can
 * treat 0 as no icon.
 */
@DrawableRes
fun CallLogGroupItem.getPresenceResId(): Int {
    return buddyKey?.let {
        BriaGraph.buddies.getBuddyByNewKey(it)?.presence?.status?.iconResourceId
    } ?: 0
}

fun CallLogGroupItem.compareNumber(otherNumber: String): Boolean {
    return SipAddressUtils.compare(this.getNumberWithDomain(), otherNumber)
}

fun CallLogGroupItem.isAnonymous(): Boolean {
    return Validator.isAnonymousAddress(this.getNumberWithDomain())
}

/**
 * Only the first call type decides this, and first() throws if callTypes is empty.
 */
fun CallLogGroupItem.isVoiceMail(): Boolean {
    return this.callTypes.first() == CallType.VOICE_MAIL
}

fun CallLogGroupItem.isConference(): Boolean {
    return callTypes.first() == CallType.CONFERENCE || callTypes.first() == CallType.CONFERENCE_HOSTED
}

/**
 * Nothing is looked up until subscription, because both lookups are wrapped in fromCallable. An
 * RxJava Maybe built with fromCallable completes empty when the callable returns null. This lets
 * switchIfEmpty fall back from the contact ID lookup to the number lookup. When the stored contact
 * info is marked deprecated, the ID is skipped and only the number is used.
 */
fun CallLogGroupItem.getAssociatedContact(): Maybe<Contact> {
    val byNumber: Maybe<Contact> = Maybe.fromCallable<Contact> { BriaGraph.findContactByNumber(getNumberWithDomain()) }
            .doOnSubscribe { Log.inDebug(TAG, "callLogTest: fetch contact by number ${getNumberWithDomain()} and remote name = $remoteName") }
    val byContactId: Maybe<Contact> = Maybe.fromCallable<Contact> { BriaGraph.getContactById(contactId) }
        .doOnSubscribe { Log.inDebug(TAG, "callLogTest: get contact by ID $contactId") }

    return if (!isContactInfoDeprecated) {
        byContactId.switchIfEmpty(Maybe.defer { byNumber })
    } else byNumber
}

fun CallLogGroupItem.getNumberWithDomain() = SipAddressUtils.getAddress(number, getDomain())

/**
 * A non-empty remoteDomain wins, otherwise accountDomain is used, and any port is stripped in
 * either case.
 */
fun CallLogGroupItem.getDomain(): String {
    return SipAddressUtils.removePort(remoteDomain.takeIf { it.isNotEmpty() } ?: accountDomain)
}

/**
 * A purely numeric number is passed bare, so it can match phone-style contact entries. Anything
 * else gets its domain attached.
 */
fun CallLogGroupItem.getNumberForContacts(): String {
    return if (Validator.isNumeric(number)) number else getNumberWithDomain()
}

/**
 * The softphone type is chosen only when the setting is on and the full address is not purely
 * numeric. Every other case falls back to mobile.
 */
fun CallLogGroupItem.getPhoneTypeForContacts(): Int {
    val logical = BriaGraph.settings.getBool(ESetting.HaveSoftphoneType)
    val hasNoDomain = Validator.isNumeric(getNumberWithDomain())
    // SOFTPHONE_CODE is the softphone (logical contact) number type
    return if(logical && !hasNoDomain) PhoneNumber.SOFTPHONE_CODE else Phone.TYPE_MOBILE
}

/**
 * Uses the id of the last item in the group and throws if items is empty.
 */
fun CallLogGroupItem.getEntityId(): Long = items.last().id.toLong()

/**
 * numberType leads the string, so a prefix is only seen here when numberType is empty. For
 * example, "sip:alice@host" becomes "alice@host". At most one prefix is removed.
 */
fun CallLogGroupItem.getLocalNumberInfo(): String {
    var numberInfo = this.numberInfo
    if (numberInfo.startsWith("sip:")) {
        numberInfo = numberInfo.removePrefix("sip:")
    } else if (numberInfo.startsWith("xmpp:")) {
        numberInfo = numberInfo.removePrefix("xmpp:")
    }
    return numberInfo
}

/**
 * Only DEFAULT groups are renamed. The order of preference is the first non-blank remote name,
 * then the given default, then the current name.
 */
fun CallLogGroupItem.updateDisplayName(defaultDisplayName: String? = null) {
    if (type != GroupType.DEFAULT) return
    this.displayName = remoteName ?: defaultDisplayName ?: this.displayName
}

val CallLogGroupItem.remoteName
    get() = items.firstOrNull { it.remoteName.isNotBlank() }
        ?.remoteName

private val CallLogGroupItem.numberInfo
        get() = "$numberType ${getNumberForContacts()}".trim()

/**
 * The string is built as a relative time, then prefixed with the number type when that is present.
 * When the group holds more items than call types, the item count is added in front. For example,
 * five items with two types give "(5) Mobile, " followed by the relative time.
 */
val CallLogGroupItem.numberTypeAndDate
    get() = DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
        .toString()
        .let { date -> if (numberType.isNotEmpty()) "$numberType, $date" else date }
        .run { if (items.size > callTypes.size) "(${items.size}) $this" else this }

/**
 * Voicemail and both conference types share the outgoing icon.
 */
@DrawableRes
fun CallType.getCallTypeIconResId(): Int = when (this) {
    CallType.INCOMING -> R.drawable.ic_history_call_incoming
    CallType.OUTGOING,
    CallType.VOICE_MAIL,
    CallType.CONFERENCE,
    CallType.CONFERENCE_HOSTED-> R.drawable.ic_history_call_outgoing
    CallType.MISSED -> R.drawable.ic_history_call_missed
    CallType.FORWARDED -> R.drawable.ic_history_call_forwarding
    CallType.COMPLETED_ELSEWHERE -> R.drawable.ic_history_call_ans_else
    CallType.BLOCKED -> R.drawable.ic_history_call_blocked
}

/**
 * Voicemail entries use the outgoing call text. A completed-elsewhere call names the device when
 * deviceName is not empty.
 */
fun CallLogContentItem.getCallInfoText(context: Context): String {
    return when (this.callType) {
        CallType.INCOMING -> context.string(R.string.comm_log_incoming_call)
        CallType.OUTGOING -> context.string(R.string.comm_log_outgoing_call)
        CallType.MISSED -> context.string(R.string.comm_log_missed_call)
        CallType.VOICE_MAIL -> context.string(R.string.comm_log_outgoing_call)
        CallType.CONFERENCE -> context.string(R.string.comm_log_vccs_call)
        CallType.FORWARDED -> context.string(R.string.comm_log_forwarded_call)
        CallType.COMPLETED_ELSEWHERE -> {
            if (this.deviceName.isEmpty()) {
                context.string(R.string.comm_log_answ_else_call)
            } else {
                "${context.string(R.string.comm_log_answ_on_another_device_call)} $deviceName"
            }
        }
        CallType.BLOCKED -> context.string(R.string.comm_log_blocked_call)
        CallType.CONFERENCE_HOSTED -> context.string(R.string.comm_log_vccs_hosted_call)
    }
}

fun CallLogContentItem.getCallDate(context: Context): String {
    return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME or
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY)
        .capitalize()
}

/**
 * For example, 125 seconds gives minutes 2 and seconds 5, and both use the plural strings. For 45
 * seconds only the seconds string is returned. A value of 0 or 1 picks the singular resource.
 */
fun CallLogContentItem.getCallDuration(context: Context): String {
    val minutes = durationSeconds / 60
    val seconds: Int = durationSeconds % 60

    val minutePlural: String = context.getString(if (minutes <= 1) R.string.logMinuteSingle else R.string.logMinutePlural, minutes)
    val secondPlural: String = context.getString(if (seconds <= 1) R.string.logSecondSingle else R.string.logSecondPlural, seconds)

    return when {
        minutes > 0 -> "$minutePlural $secondPlural"
        else -> secondPlural
    }
}

fun CallLogContentItem.getCallForwardedInfo(context: Context) = "${context.getString(R.string.tCallLogForwardedTo)} $forwardedTo"

/**
 * If the duration cannot be formatted, only the file name is shown.
 */
fun CallLogContentItem.getRecordInfo(context: Context) = formatRecordDuration(context).let { if (it.isEmpty()) recordFileName else "$recordFileName ($it)" }

/**
 * Milliseconds are converted to whole seconds and shown as m:ss. For example, 125000 ms gives
 * "2:05". Any exception while reading the recording yields an empty string.
 */
private fun CallLogContentItem.formatRecordDuration(context: Context) = if (recordFileName.isNotEmpty()) {
    try {
        RecordingUtils.getDurationMillis(context, recordFileName)
            .div(1000)
            .run { "${this / 60}:${(this % 60).toString().padStart(2, '0')}" }
    } catch (e: Exception) {
        ""
    }
} else ""

private fun Context.string(resId: Int) = this.resources.getString(resId)
