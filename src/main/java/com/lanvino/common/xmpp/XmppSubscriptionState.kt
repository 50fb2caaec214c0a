package com.lanvino.common.xmpp

/**
 * The presence subscription between this account and a roster contact (RFC 6121 section 3): who
 * sees whose presence, and which request still waits for an answer. "Out" means this account sees
 * the contact's presence, "In" that the contact sees this account's; "Pending" marks a request
 * sent in that direction and not answered yet.
 */
enum class XmppSubscriptionState {
    None,
    None_OutPending,
    None_InPending,
    None_InOutPending,
    Out,
    Out_InPending,
    In,
    In_OutPending,
    InOut
}
