/*
 * Successful add-buddy outcome, carrying the XMPP buddy that was added.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

class AddBuddySuccess(val buddy: XmppBuddy) : AddBuddyResult()
