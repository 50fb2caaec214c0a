package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.pb.Presence
import com.counterpath.sdk.pb.Xmpp

import java.lang.reflect.Modifier

/**
 * Turns the SDK's numeric codes into their constant names for logs: presence status 1 gives
 * "Available". The names are read from the SDK's own constants, so a code the SDK adds later is
 * named too; a code no constant has is shown as "Unknown(<code>)".
 */
object SdkFieldDecoder {

    @JvmStatic
    fun decodePresenceStatus(status: Int): String = decode(status, Presence::class.java, "PresenceStatus_")

    @JvmStatic
    fun decodeSubscriptionType(type: Int): String = decode(type, Presence::class.java, "SubscriptionType_")

    @JvmStatic
    fun decodeSubscriptionState(state: Int): String = decode(state, Presence::class.java, "SubscriptionState_")

    @JvmStatic
    fun decodeSubscriptionEndReason(reason: Int): String = decode(reason, Presence::class.java, "EndReason_")

    internal fun decode(code: Int, holder: Class<*>, prefix: String): String =
            holder.declaredFields
                    .firstOrNull {
                        Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType &&
                                it.name.startsWith(prefix) && it.getInt(null) == code
                    }
                    ?.name?.substring(prefix.length)
                    ?: "Unknown($code)"
}

/** The name of an XMPP account status code, e.g. 1 gives "Connected". */
fun Int.decodeXmppAccountStatus(): String = SdkFieldDecoder.decode(this, Xmpp::class.java, "AccountStatus_")

/** The name of an XMPP account error code, e.g. 16 gives "AuthenticationFailed". */
fun Int.decodeXmppAccountError(): String = SdkFieldDecoder.decode(this, Xmpp::class.java, "Error_")
