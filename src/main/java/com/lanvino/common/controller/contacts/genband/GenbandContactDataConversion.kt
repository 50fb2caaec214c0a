/*
 * Every conversion passes through GenbandFriendDataObject. SDK address book entries become data
 * objects through getDataObjectList. Those data objects become Contacts through getFriendsContact
 * or getDirectoryContact. Edits go back the other way through getDataObject(Contact) and then
 * getAddressBookEntry. The object keeps no state apart from its log tag, so its calls can run in
 * any order.
 */
package com.lanvino.common.controller.contacts.genband

import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.TextUtils

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.SplittedAddress
import com.lanvino.common.util.Log
import com.lanvino.common.util.genband.FriendUtils
import com.counterpath.sdk.pb.Genbandsopi

import kotlin.jvm.JvmStatic

/**
 * Converts between Contact, Buddy, BuddyRequest, Genbandsopi.AddressBookEntry and
 * GenbandFriendDataObject. Phone sub types are Phone.TYPE_HOME, TYPE_MOBILE, TYPE_WORK (business),
 * TYPE_FAX_HOME (fax), TYPE_PAGER and SOFTPHONE_CODE, and both directions must use the same codes.
 */
object GenbandContactDataConversion {
    /**
     * Only the two AddressBookEntry conversions write to the log with this tag, and only when
     * their parameters are rejected.
     */
    private val TAG = "GenbandContactDataConversion"
    @JvmStatic
    fun getFriendsContact(genbandFriendDataObject :GenbandFriendDataObject): Contact {
        // getContact fills the fields shared with directory contacts. The buddy-only fields are
        // added afterwards.
        var contact = getContact(Contact.Type.GENBAND_FRIEND, genbandFriendDataObject)
        if (genbandFriendDataObject.isBuddy) {
            contact.presence = genbandFriendDataObject.presence
            // This replaces the Address part of the split softphone that getContact stored, so a
            // buddy's extension is the whole softphone string.
            contact.extension = genbandFriendDataObject.softphone
        }
        return contact
    }
    fun getDirectoryContact(genbandFriendDataObject :GenbandFriendDataObject): Contact {
        // getContact copies photoBitmap as it stands when it runs, so the contact holds whatever
        // bitmap is set at that moment, which may be null.
        genbandFriendDataObject.loadPhotoBitmapOnDifferentThread()
        return getContact(Contact.Type.GENBAND_DIRECTORY, genbandFriendDataObject)
    }

    /**
     * Empty strings are skipped, so the Contact keeps its own defaults for them. Phones are added
     * in a fixed order: mobile, home, business, fax, pager. An object with only a pager set gets a
     * single TYPE_PAGER phone.
     */
    private fun getContact(type: Contact.Type, genbandFriendDataObject: GenbandFriendDataObject): Contact{
        var contact = Contact(type, "")
        contact.friendKey = genbandFriendDataObject.uniqueIdentifier
        // sub type SOFTPHONE_CODE marks the Genband softphone entry
        contact.softphones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, genbandFriendDataObject.softphone!!))
        // softphone must be non-null for the line above. An empty one still gets a SOFTPHONE_CODE entry but
        // is not split into extension and domain.
        if (!TextUtils.isEmpty(genbandFriendDataObject.softphone)) {
            val sip = SplittedAddress(genbandFriendDataObject.softphone)
            contact.extension = sip.Address
            contact.domain = sip.Domain
        }

        contact.nickname = genbandFriendDataObject.nickName
        if (!TextUtils.isEmpty(genbandFriendDataObject.displayName)) {
            contact.displayName = genbandFriendDataObject.displayName
        }

        if (!TextUtils.isEmpty(genbandFriendDataObject.firstName)) {
            contact.firstName = genbandFriendDataObject.firstName
        }
        if (!TextUtils.isEmpty(genbandFriendDataObject.lastName)) {
            contact.lastName = genbandFriendDataObject.lastName
        }
        if (!TextUtils.isEmpty(genbandFriendDataObject.mobile) ) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, genbandFriendDataObject.mobile!!))
        }
        if (!TextUtils.isEmpty(genbandFriendDataObject.homePhoneNumber)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_HOME, genbandFriendDataObject.homePhoneNumber!!))
        }
        if (!TextUtils.isEmpty(genbandFriendDataObject.businessPhoneNumber)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_WORK, genbandFriendDataObject.businessPhoneNumber!!))
        }
        if (!TextUtils.isEmpty(genbandFriendDataObject.fax)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_FAX_HOME, genbandFriendDataObject.fax!!))
        }
        if (!TextUtils.isEmpty(genbandFriendDataObject.pager)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_PAGER, genbandFriendDataObject.pager!!))
        }

        // The email is added even when it is empty or null, so every contact built here has
        // exactly one email entry.
        contact.emails.add(ContactEmailAddressData(genbandFriendDataObject.emailAddress))

        if (!TextUtils.isEmpty(genbandFriendDataObject.avatarUrl)) {
            contact.photoUri = genbandFriendDataObject.avatarUrl
        }

        // This is copied even when null, unlike the photo URI above.
        contact.bitmapPhoto = genbandFriendDataObject.photoBitmap

        if (!TextUtils.isEmpty(genbandFriendDataObject.group)){
            contact.friendGroup = genbandFriendDataObject.group
        }
        return contact
    }


    /**
     * Only the first email is kept. Each listed phone sub type maps to one field, so when there
     * are duplicates the last one wins. For example, mobiles "111" then "222" give mobile = "222".
     */
    fun getDataObject(contact: Contact): GenbandFriendDataObject{
        var genbandFriendDataObject = GenbandFriendDataObject()
        // Contact types other than these two leave the data object's default type.
        if(contact.type==Contact.Type.GENBAND_FRIEND)
            genbandFriendDataObject.type = GenbandFriendDataObject.ContactType.ePab
        else if(contact.type==Contact.Type.GENBAND_DIRECTORY)
            genbandFriendDataObject.type = GenbandFriendDataObject.ContactType.eGab
        if(contact.friendKey!=null)
            genbandFriendDataObject.uniqueIdentifier = contact.friendKey!!
        genbandFriendDataObject.nickName = contact.nickname
        // Both names must be non-null here, or the !! throws a NullPointerException.
        genbandFriendDataObject.firstName = contact.firstName!!
        genbandFriendDataObject.lastName = contact.lastName!!
        genbandFriendDataObject.emailAddress = if(contact.emails.isEmpty()) "" else contact.emails[0].email
        // Sub types other than the five listed, such as SOFTPHONE_CODE in phones, are ignored.
        for(phone in contact.phones){
            when(phone.subType) {
                Phone.TYPE_MOBILE -> genbandFriendDataObject.mobile = phone.number
                Phone.TYPE_WORK -> genbandFriendDataObject.businessPhoneNumber = phone.number
                Phone.TYPE_HOME -> genbandFriendDataObject.homePhoneNumber = phone.number
                Phone.TYPE_FAX_HOME -> genbandFriendDataObject.fax = phone.number
                Phone.TYPE_PAGER -> genbandFriendDataObject.pager = phone.number
            }
        }
        // Only SOFTPHONE_CODE entries are read back as the softphone.
        for(phone in contact.softphones){
            when(phone.subType){
                PhoneNumber.SOFTPHONE_CODE->genbandFriendDataObject.softphone = phone.number
            }
        }
        genbandFriendDataObject.presence = contact.presence
        genbandFriendDataObject.group = contact.friendGroup
        return genbandFriendDataObject
    }

    /**
     * The overload is chosen by runtime type. A null buddy, or one that is neither SIP nor XMPP,
     * returns a fresh object with all default values.
     */
    fun getDataObject(buddy: Buddy?): GenbandFriendDataObject {
        var genbandFriendDataObject = GenbandFriendDataObject()
        if(buddy is SipBuddy){
            genbandFriendDataObject = getDataObject(buddy)
        }else if(buddy is XmppBuddy){
            genbandFriendDataObject = getDataObject(buddy)
        }
        return genbandFriendDataObject
    }

    /**
     * A SIP buddy's imAddress becomes both its softphone and its nickname. The buddy is marked as
     * subscribed and has the eSip type.
     */
    fun getDataObject(sipBuddy: SipBuddy): GenbandFriendDataObject {
        var genbandFriendDataObject = GenbandFriendDataObject()
        genbandFriendDataObject.type = GenbandFriendDataObject.ContactType.eSip
        genbandFriendDataObject.uniqueIdentifier = sipBuddy.uniqueIdentifier
        genbandFriendDataObject.isBuddy = true
        genbandFriendDataObject.firstName = sipBuddy.firstName
        genbandFriendDataObject.lastName = sipBuddy.lastName
        genbandFriendDataObject.softphone = sipBuddy.imAddress
        genbandFriendDataObject.presence = sipBuddy.presence
        genbandFriendDataObject.isSubscribed = true
        genbandFriendDataObject.nickName = sipBuddy.imAddress
        // A null avatar leaves the data object's default photoBitmap in place.
        if(sipBuddy.avatarIcon!=null) {
            genbandFriendDataObject.photoBitmap = sipBuddy.avatarIcon
        }
        return genbandFriendDataObject
    }

    /**
     * This matches the SIP overload field for field and differs only in the eXmpp type.
     */
    fun getDataObject(xmppBuddy: XmppBuddy): GenbandFriendDataObject {
        var genbandFriendDataObject = GenbandFriendDataObject()
        genbandFriendDataObject.type = GenbandFriendDataObject.ContactType.eXmpp
        genbandFriendDataObject.uniqueIdentifier = xmppBuddy.uniqueIdentifier
        genbandFriendDataObject.isBuddy = true
        genbandFriendDataObject.firstName = xmppBuddy.firstName
        genbandFriendDataObject.lastName = xmppBuddy.lastName
        genbandFriendDataObject.softphone = xmppBuddy.imAddress
        genbandFriendDataObject.presence = xmppBuddy.presence
        genbandFriendDataObject.isSubscribed = true
        genbandFriendDataObject.nickName = xmppBuddy.imAddress
        val bitmap = xmppBuddy.avatarIcon
        if(bitmap!=null) {
            genbandFriendDataObject.photoBitmap = bitmap
        }
        return genbandFriendDataObject
    }

    /**
     * Returns null when entry is null or accId is empty. accId is only checked, never stored.
     * Entries from the SDK always start unsubscribed.
     */
    private fun getDataObject(entry: Genbandsopi.AddressBookEntry ?,
                              accId: String?,
                              pab : Boolean): GenbandFriendDataObject? {
        if (entry == null || TextUtils.isEmpty(accId)) {
            Log.e(TAG, "getDataObject(AddressBookEntry) error, invalid params")
            return null
        }

        val dataObject = GenbandFriendDataObject()
        dataObject.nickName = entry.nickName
        dataObject.type = if(pab) GenbandFriendDataObject.ContactType.ePab else GenbandFriendDataObject.ContactType.eGab

        dataObject.isBuddy = entry.buddy
        dataObject.firstName = entry.firstName
        dataObject.lastName = entry.lastName
        dataObject.softphone = entry.primaryContact
        dataObject.emailAddress = entry.email
        dataObject.homePhoneNumber = entry.home
        dataObject.businessPhoneNumber = entry.business
        dataObject.mobile = entry.mobile
        dataObject.pager = entry.pager
        dataObject.fax = entry.fax
        dataObject.avatarUrl = entry.photoURL
        dataObject.isSubscribed = false
        dataObject.group = entry.group
        // This runs after every other field is filled, because the key is computed from the data
        // object itself.
        dataObject.uniqueIdentifier = FriendUtils.getFriendKey(dataObject)

        return dataObject
    }

    /**
     * The request uri serves as both the identifier and the softphone. The nickname falls back to
     * the uri when displayName is empty, so displayName "" gives nickName = uri.
     */
    fun getDataObject(request: BuddyRequest): GenbandFriendDataObject {
        var genbandFriendDataObject = GenbandFriendDataObject()
        genbandFriendDataObject.uniqueIdentifier = request.uri
        genbandFriendDataObject.softphone = request.uri
        genbandFriendDataObject.nickName = if(TextUtils.isEmpty(request.displayName)) request.uri else request.displayName
        genbandFriendDataObject.type = GenbandFriendDataObject.ContactType.ePab
        genbandFriendDataObject.isBuddy = true
        return genbandFriendDataObject
    }

    /**
     * This reverses the private AddressBookEntry conversion field for field. uniqueIdentifier,
     * type, presence, photoBitmap and isSubscribed are not carried over.
     */
    fun getAddressBookEntry(dataObject: GenbandFriendDataObject): Genbandsopi.AddressBookEntry {
        var entry = Genbandsopi.AddressBookEntry()
        entry.firstName = dataObject.firstName
        entry.lastName = dataObject.lastName
        entry.nickName = dataObject.nickName
        entry.buddy = dataObject.isBuddy
        entry.primaryContact = dataObject.softphone
        entry.email = dataObject.emailAddress
        entry.home = dataObject.homePhoneNumber
        entry.business = dataObject.businessPhoneNumber
        entry.mobile = dataObject.mobile
        entry.pager = dataObject.pager
        entry.fax = dataObject.fax
        entry.photoURL = dataObject.avatarUrl
        entry.group = dataObject.group
        return entry
    }



    /**
     * A null list or an empty accId gives an empty list. Otherwise the result has one slot per
     * entry in the same order, and any null returned by the private conversion is kept in its
     * slot.
     */
    fun getDataObjectList(entryList: List<Genbandsopi.AddressBookEntry>?,
                          accId: String?,
                          pab: Boolean): ArrayList<GenbandFriendDataObject?> {
        if (entryList  == null || TextUtils.isEmpty(accId)) {
            Log.e(TAG, "getDataObject(List<AddressBookEntry>) error, invalid params")
            return ArrayList(0)
        }
        val list = ArrayList<GenbandFriendDataObject?>(entryList.size )
        for (entry in entryList) {
            list.add(getDataObject(entry, accId, pab))
        }
        return list
    }
}
