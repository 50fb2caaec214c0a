/*
 * Builds a BroadWorks-typed Contact from a BWContactDataObject through the single stateless
 * getContact call. Names are copied and joined into a trimmed display name, each non-empty number
 * or e-mail is appended to its matching list, and the IMP id is parsed into an extension and an
 * optional domain.
 */
package com.lanvino.common.controller.contacts.bw

import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.TextUtils

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber

object BWContactDataConversion {

	fun getContact(contactDataObject: BWContactDataObject): Contact {

		val contact = Contact(Contact.Type.BROADWORKS, "")

		val firstName = contactDataObject.firstName
		val lastName = contactDataObject.lastName

		// trim display name
		val displayName = String.format("%s %s", firstName, lastName).trim { it <= ' ' }
		contact.displayName = displayName

		// set first and Last names
		contact.firstName = firstName
		contact.lastName = lastName

		// set softphone numbers
		var number = contactDataObject.userID
		if (!TextUtils.isEmpty(number)) {
			contact.softphones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, number))
		}

		// set work phone numbers
		number = contactDataObject.number
		if (!TextUtils.isEmpty(number)) {
			contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_WORK, number))
		}

		// set extension as softphone number
		number = contactDataObject.extension
		if (!TextUtils.isEmpty(number)) {
			contact.softphones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, number))
		}

		// set mobile phone numbers
		number = contactDataObject.mobileNumber
		if (!TextUtils.isEmpty(number)) {
			contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, number))
		}

		// set emails
		val email = contactDataObject.email
		if (!TextUtils.isEmpty(email)) {
			contact.emails.add(ContactEmailAddressData(email))
		}

		// IMP id is "extension@domain" or just the extension
		val id = contactDataObject.impId
		if (!TextUtils.isEmpty(id)) {
			if (id.contains("@")) {
				val split = id.split("@").toTypedArray()
				if (split.size >= 1) {
					contact.extension = split[0]
					// A trailing "@", as in "101@", leaves an empty second part, so the domain
					// stays unset.
					if (split.size > 1 && !TextUtils.isEmpty(split[1])) {
						contact.domain = split[1]
					}
				}
			} else {
				contact.extension = id
			}
		}

		return contact
	}

}
