package com.lanvino.common.controller.accounts.core.registration.channels

/** Keys of the map a channel hands out through getData(). */
enum class ERegistrationChannelData {
    /** The SDK account object (SipAccount or XmppAccount) while the channel has one. */
    SdkAccount,
    /** The XMPP roster/vCard holder of an XMPP channel. */
    XmppSdkObjects
}
