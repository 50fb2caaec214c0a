/*
 * Models a push-to-talk participant by type and username, with a separate mutable display name,
 * and converts between it, SDK identities and accounts. Type maps to the SDK integer codes 0 for
 * SIP and 1 for XMPP. fromSdkIdentity and fromAccount fill a missing XMPP display name from buddy
 * data and fall back to an empty string. toSdkIdentity writes type, username and display name back
 * into a new SDK object.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.counterpath.sdk.pb.PushToTalk

/**
 * Common identity for both SIP and XMPP push-to-talk participants.
 * Equality, hashing and ordering use only the type and username.
 */
data class PttIdentity(val type: Type, val username: String) : Comparable<PttIdentity> {

    /**
     * Declaration order matters: compareTo uses the enum ordinal, so Xmpp identities sort before
     * Sip ones.
     */
    enum class Type {
        Xmpp, Sip;

        fun toSdkType(): Int {
            return when (this) {
                Xmpp -> 1
                Sip -> 0
            }
        }

        companion object {
            /**
             * Unknown codes are reported through CrashInDebug and then treated as Xmpp; for
             * example, 2 yields Xmpp.
             */
            fun fromSdkType(identityType: Int): Type {
                return when (identityType) {
                    0 -> Sip
                    1 -> Xmpp
                    else -> {
                        CrashInDebug.with("RemoteIdentity", "Unknown type: $identityType")
                        Xmpp
                    }
                }
            }

            /**
             * Account types other than Xmpp and Sip give null, which makes fromAccount return
             * null.
             */
            fun fromAccountType(accountType: EAccountType): Type? {
                return when (accountType) {
                    EAccountType.Xmpp -> PttIdentity.Type.Xmpp
                    EAccountType.Sip -> PttIdentity.Type.Sip
                    else -> null
                }
            }
        }
    }

    /**
     * Declared in the body, so equals, hashCode, toString and copy ignore it; copy() resets it to
     * "".
     */
    var displayName: String = ""

    constructor(type: Type, username: String, displayName: String) : this(type, username) {
        this.displayName = displayName
    }

    companion object {
        /**
         * Only an XMPP identity with a null or empty SDK display name is looked up. It takes the
         * first buddy whose JID raw value equals the username, and no match ends as "".
         */
        fun fromSdkIdentity(
                sdkIdentity: PushToTalk.PttIdentity,
                xmppBuddies: XmppBuddies,
                xmppBuddyNameFormatter: XmppBuddyNameFormatter): PttIdentity {
            val type = Type.fromSdkType(sdkIdentity.identityType)
            val username = sdkIdentity.userName
            var displayName = sdkIdentity.displayName
            if (displayName.isNullOrEmpty() && type == Type.Xmpp) {
                displayName = xmppBuddies.allBuddies
                        .firstOrNull { it.key.jid.rawValue == username }
                        ?.let { xmppBuddyNameFormatter.formatNameForDisplay(it).toString() }
            }
            return PttIdentity(type, username, displayName ?: "")
        }

        fun fromAccount(
                account: Account,
                xmppBuddies: XmppBuddies,
                xmppBuddyNameFormatter: XmppBuddyNameFormatter
        ): PttIdentity? {
            val type = Type.fromAccountType(account.type)
            if (type == null) {
                return null
            }
            val username = account.getUserAtDomain()
            var displayName = account.getStr(EAccountSetting.DisplayName)
            // Searches the account's own selfInfos entries rather than allBuddies, matching on the
            // same JID raw value.
            if (displayName.isNullOrEmpty() && type == Type.Xmpp) {
                displayName = xmppBuddies.selfInfos.stream()
                        .filter { buddy: XmppBuddy? -> buddy!!.key.jid.rawValue == username }
                        .findFirst()
                        .orElse(null)
                        ?.let { xmppBuddyNameFormatter.formatNameForDisplay(it).toString() }
            }
            return PttIdentity(type, username, displayName ?: "")
        }
    }

    /**
     * Only type, username and display name are set; every other SDK field keeps its default.
     */
    fun toSdkIdentity(): PushToTalk.PttIdentity {
        val identity = PushToTalk.PttIdentity()
        identity.identityType = type.toSdkType()
        identity.userName = username
        identity.displayName = displayName
        return identity
    }

    /**
     * Orders by type first, then by case-sensitive String.compareTo. For example, (Xmpp, "b")
     * comes before (Sip, "a"), and "Z" sorts before "a".
     */
    override fun compareTo(other: PttIdentity): Int {
        val typeComparisonResult = type.compareTo(other.type)
        if (typeComparisonResult != 0) {
            return typeComparisonResult
        }
        return username.compareTo(other.username)
    }
}
