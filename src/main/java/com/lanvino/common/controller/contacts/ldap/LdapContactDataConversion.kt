/*
 * Builds a Contact of type LDAP from an LDAP directory object and uses the object's id as the
 * contact id. The primary contact is treated as the SIP address: it is split into extension and
 * domain and also added as the first softphone. Each non-empty phone field becomes a phone entry
 * with an Android phone type. The display name falls back to the nickname when the first and last
 * names are empty.
 */
package com.lanvino.common.controller.contacts.ldap

import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.TextUtils
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.SplittedAddress

object LdapContactDataConversion {

    /**
     * Public entry point; it always converts with the LDAP type.
     */
    fun getDirectoryContact(ldapContactDataObject: LdapContactDataObject): Contact {
        return getContact(Contact.Type.LDAP, ldapContactDataObject)
    }

    private fun getContact(type: Contact.Type, ldapContactDataObject: LdapContactDataObject): Contact {
        val contact = Contact(type, ldapContactDataObject.id.toString())

        //Sip account is stored as primary number in LDAP object
        if (!TextUtils.isEmpty(ldapContactDataObject.primaryContact)) {
            val addressData = SplittedAddress(ldapContactDataObject.primaryContact)
            contact.extension = addressData.Address
            contact.domain = addressData.Domain
        }
        contact.nickname = ldapContactDataObject.nickName

        // Joins the names with a space and trims spaces and control characters at both ends; when
        // both names are empty, this leaves an empty string, so the nickname is used.
        val displayName = "${ldapContactDataObject.firstName} ${ldapContactDataObject.lastName}".trim { it <= ' ' }
        contact.displayName = if (TextUtils.isEmpty(displayName)) ldapContactDataObject.nickName else displayName

        if (!TextUtils.isEmpty(ldapContactDataObject.firstName)) {
            contact.firstName = ldapContactDataObject.firstName
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.lastName)) {
            contact.lastName = ldapContactDataObject.lastName
        }

        // Phones are added in the order mobile, home, business, fax, pager, office, and this
        // becomes their order in contact.phones.
        if (!TextUtils.isEmpty(ldapContactDataObject.mobile)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, ldapContactDataObject.mobile!!))
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.homePhoneNumber)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_HOME, ldapContactDataObject.homePhoneNumber!!))
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.businessPhoneNumber)) {
            // Business and office numbers share Phone.TYPE_WORK.
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_WORK, ldapContactDataObject.businessPhoneNumber!!))
        }

        // Fax is stored with the home fax type.
        if (!TextUtils.isEmpty(ldapContactDataObject.fax)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_FAX_HOME, ldapContactDataObject.fax!!))
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.pager)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_PAGER, ldapContactDataObject.pager!!))
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.officePhoneNumber)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_WORK, ldapContactDataObject.officePhoneNumber!!))
        }

        // Softphones keep the order primary contact, softphone, Jabber; the Jabber entry uses the
        // custom IM main type instead of the phone number type.
        if (!TextUtils.isEmpty(ldapContactDataObject.primaryContact)) {
            contact.softphones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, ldapContactDataObject.primaryContact!!))
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.softphone)) {
            contact.softphones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, ldapContactDataObject.softphone!!))
        }

        if (!TextUtils.isEmpty(ldapContactDataObject.jabber)) {
            contact.softphones.add(PhoneNumber(PhoneNumber.MainType.IM_CUSTOM, PhoneNumber.SIP_ADDRESS_TYPE_JABBER, ldapContactDataObject.jabber))
        }

        // Only one email address is carried over.
        if (!TextUtils.isEmpty(ldapContactDataObject.emailAddress)) {
            contact.emails.add(ContactEmailAddressData(ldapContactDataObject.emailAddress))
        }

        // Department is copied into company without the emptiness check applied to the other
        // fields.
        contact.company = ldapContactDataObject.department

        return contact
    }

}
