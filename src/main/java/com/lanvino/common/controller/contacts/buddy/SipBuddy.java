/*
 * SIP-backed buddy whose key is a SIP chat participant key, optionally tied to a local contact
 * record and a contact id.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.im.ChatParticipantKey;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.SipChatParticipantKey;

public class SipBuddy extends Buddy {
    /**
     * Empty rather than null until setContactId is called.
     */
    private String mContactId = "";
    private final SipChatParticipantKey mKey;
    public Contact contact;

    public SipBuddy(SipChatParticipantKey key) {
        mKey = key;
    }

    /**
     * An empty stored name falls back to the IM address with its domain removed by ImpsUtils.
     */
    @Override
    public String getDisplayName() {
        String displayName = super.getDisplayName();

        if (TextUtils.isEmpty(displayName)) {
            displayName = ImpsUtils.removeDomainFromAddress(super.getImAddress());
        }

        return displayName;
    }

    public void setContactId(String contactId) {
        mContactId = contactId;
    }

    public String getContactId() {
        return mContactId;
    }

    public SipChatParticipantKey getKey() {
        return mKey;
    }

    public ChatParticipantKey getChatParticipantKey() {
        return mKey;
    }
}
