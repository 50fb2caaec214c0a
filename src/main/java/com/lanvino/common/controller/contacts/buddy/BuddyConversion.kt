/*
 * Builds a Contact from a buddy, copying its key, names, photo and presence. A SIP buddy's
 * contactId links it to a local contact: when it is non-empty the Contact is LOCAL_AND_BUDDY,
 * otherwise it is BUDDY with an empty id.
 */
package com.lanvino.common.controller.contacts.buddy

import android.graphics.Bitmap
import android.text.TextUtils

import com.lanvino.common.controller.contacts.local.Contact

object BuddyConversion {
	
	fun getContact(buddy: Buddy): Contact {
		return Contact(getType(buddy),
						  getContactId(buddy)).apply {
			buddyKey = buddy.uniqueIdentifier
			displayName = getDisplayName(buddy)
			firstName = buddy.firstName
			lastName = buddy.lastName
			bitmapPhoto = getPhoto(buddy)
			presence = buddy.getPresence()
		}
	}
	
	private fun getType(buddy: Buddy): Contact.Type {
		return if (getContactId(buddy).isEmpty()) Contact.Type.BUDDY
		else Contact.Type.LOCAL_AND_BUDDY
	}
	
	/**
	 * Only SIP buddies carry a contact id; every other buddy maps to "", which makes getType
	 * choose BUDDY.
	 */
	private fun getContactId(buddy: Buddy): String {
		return if (buddy is SipBuddy) buddy.contactId else ""
	}
	
	/**
	 * For XMPP buddies a non-empty vCard formatted name takes precedence over displayName.
	 * Trimming with it <= ' ' strips leading and trailing control characters as well as spaces.
	 */
	private fun getDisplayName(buddy: Buddy): String {
		if (buddy is XmppBuddy) {
			val vCard = buddy.vCard
			if (vCard != null && !TextUtils.isEmpty(vCard.formattedName))
				return vCard.formattedName!!.trim { it <= ' ' }
		}
		
		return buddy.displayName.trim { it <= ' ' }
	}
	
	fun getPhoto(buddy: Buddy): Bitmap? {
		return buddy.getAvatarIcon()
	}
	
}
