/*
 * Models one contact from any of the sources in Type, holding name parts, phone, softphone and
 * email lists, a SIP address and a photo given as a URI and/or a decoded Bitmap. Equality is by
 * content, not identity: equals compares names, company, extension, SIP address, photo, the three
 * lists and the friend group, treating null and empty strings alike, and hashCode hashes the same
 * data the same way, so equal contacts share a hash. The id, type, display name and keys play no
 * part in equality. Photos load lazily through getPhotoAsMaybe, which caches the decoded bitmap on
 * the instance.
 */
package com.lanvino.common.controller.contacts.local

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.ui.Avatar
import io.reactivex.Maybe

class Contact {
    enum class Type {
        LOCAL, BUDDY, LOCAL_AND_BUDDY, VOICE_MAIL, LDAP, GENBAND_FRIEND, GENBAND_DIRECTORY, BROADWORKS
    }
    var type:Type
    val id: String
    var rawId:Int = 0
    var buddyKey: String? = null
    var friendKey :String? = null
    var displayName: String? = null
    var prefixName: String? = null
    var suffixName: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var company: String? = null
    var sipAddress: String? = null
    val phones: ArrayList<PhoneNumber> = ArrayList()
    val emails: ArrayList<ContactEmailAddressData> = ArrayList()
    var photoUri: String? = null
    var ringToneUri: String = ""
    @Deprecated("")
    var presence: BuddyPresence? = null
    var extension: String? = null
    var domain: String? = null
    /**
     * Kept apart from phones; equals and hashCode check the two lists separately, so a number
     * moved from one list to the other makes contacts unequal.
     */
    val softphones: ArrayList<PhoneNumber> = ArrayList()
    var nickname: String? = null
    /**
     * Cache filled by getPhotoAsMaybe; it takes precedence over photoUri in getAvatarObj.
     */
    var bitmapPhoto: Bitmap? = null
    var friendGroup: String? = null

    constructor(type: Type, contactId: String) {
        this.type = type
        this.id = contactId
    }

    /**
     * Every field is carried over, but the three lists are fresh ArrayLists holding the same
     * element objects, and the bitmap is shared, so changing an element or the bitmap affects both
     * contacts.
     */
    constructor(other: Contact) {
        this.type = other.type
        this.id = other.id
        this.rawId = other.rawId
        this.buddyKey = other.buddyKey
        this.friendKey = other.friendKey
        this.displayName = other.displayName
        this.prefixName = other.prefixName
        this.suffixName = other.suffixName
        this.firstName = other.firstName
        this.lastName = other.lastName
        this.company = other.company
        this.sipAddress = other.sipAddress
        this.phones.addAll(other.phones)
        this.emails.addAll(other.emails)
        this.photoUri = other.photoUri
        this.ringToneUri = other.ringToneUri
        this.presence = other.presence
        this.extension = other.extension
        this.domain = other.domain
        this.softphones.addAll(other.softphones)
        this.nickname = other.nickname
        this.bitmapPhoto = other.bitmapPhoto
        this.friendGroup = other.friendGroup
    }

    /**
     * Gives -1 for an empty id; any other non-numeric id makes toInt throw NumberFormatException.
     */
    @get:Deprecated("")
    val intId: Int
        get() = if (id.isEmpty()) { -1 } else id.toInt()

    val isBuddy get() = type == Type.BUDDY || type == Type.LOCAL_AND_BUDDY

    /**
     * True when a bitmap is cached or photoUri is non-empty, even if that URI cannot actually be
     * decoded.
     */
    fun hasPhoto() = bitmapPhoto != null || TextUtils.isEmpty(photoUri).not()

    /**
     * The body runs again on each subscription. It emits the cached bitmap if present; otherwise
     * it decodes photoUri, caches the result and emits it; an exception becomes onError, and a
     * missing URI or a null decode ends with onComplete and no value. Decoding blocks the
     * subscribing thread until the load on the computation scheduler finishes.
     */
    fun getPhotoAsMaybe(context: Context) = Maybe.create<Bitmap> {emitter ->
        bitmapPhoto?.let {
            emitter.onSuccess(it)
            return@create
        }
        if (TextUtils.isEmpty(photoUri).not()) {
            try {
                bitmapPhoto = getBitmapFromUri(context, photoUri!!)
                bitmapPhoto?.let {
                    emitter.onSuccess(it)
                    return@create
                }
            } catch (e: Exception) {
                emitter.onError(e)
                return@create
            }
        }
        emitter.onComplete()
    }

    /**
     * Prefers the in-memory bitmap; otherwise it wraps photoUri, which may be null.
     */
    fun getAvatarObj() : Avatar = bitmapPhoto?.let { Avatar.of(bitmapPhoto) } ?: Avatar.of(photoUri)

    /**
     * Empty string unless both extension and domain are non-empty.
     */
    val extensionWithDomain: String get() {
        return if (!extension.isNullOrEmpty() && !domain.isNullOrEmpty()) {
            ImpsUtils.getAddressWithDomain(extension!!, domain!!)
        } else ""
    }

    /**
     * Builds a new list on every access, in the order phones, softphones, then the SIP entry.
     */
    val allPhoneNumbers get() = mutableListOf<PhoneNumber>().apply {
        addAll(phones)
        addAll(softphones)
        // The SIP address is exposed as an extra phone entry with a fixed marker id
        if (!sipAddress.isNullOrEmpty()) add(PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, PhoneNumber.SIP_ADDRESS_CODE, sipAddress!!))
    }

    companion object {
        /**
         * Compares index by index, so order matters: [home, work] does not equal [work, home].
         * Labels are checked only when both entries are custom, so a custom entry and a non-custom
         * one with the same main type, subtype and number count as equal.
         */
        private fun phoneNumberListEquals(firstList: List<PhoneNumber>, secondList: List<PhoneNumber>): Boolean {
            if (firstList.size != secondList.size) {
                return false
            }
            for (i in 0 until firstList.size) {
                if (firstList[i].mainType !== secondList[i].mainType) {
                    return false
                }
                if (firstList[i].subType != secondList[i].subType) {
                    return false
                }
                if (!custEquals(firstList[i].number, secondList[i].number)) {
                    return false
                }
                if (firstList[i].isCustom && secondList[i].isCustom) {
                    if (!custEquals(firstList[i].subtypeLabel, secondList[i].subtypeLabel)) {
                        return false
                    }
                }
            }
            return true
        }

        /**
         * Null and empty count as equal, so custEquals(null, "") is true while custEquals("a",
         * null) is false.
         */
        private fun custEquals(first: String?, second: String?): Boolean {
            return (TextUtils.isEmpty(first) && TextUtils.isEmpty(second)
                    || TextUtils.equals(first, second))
        }

        /**
         * Hashes null and empty both to 0 to stay consistent with custEquals.
         */
        private fun custHash(value: String?): Int = if (TextUtils.isEmpty(value)) 0 else value.hashCode()

        /**
         * Leaves out subtypeLabel, since phoneNumberListEquals can treat entries with different
         * labels as equal.
         */
        private fun phoneHash(number: PhoneNumber): Int {
            var result = number.mainType.hashCode()
            result = 31 * result + number.subType.hashCode()
            result = 31 * result + custHash(number.number)
            return result
        }
    }


    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        else if (other === this ) return true
        else if (other !is Contact) return false
        else {
            if (!custEquals(firstName, other.firstName)) return false
            if (!custEquals(lastName, other.lastName)) return false
            if (!custEquals(prefixName, other.prefixName)) return false
            if (!custEquals(suffixName, other.suffixName)) return false
            if (!custEquals(company, other.company)) return false
            if (!custEquals(extension, other.extension)) return false
            if (!custEquals(sipAddress, other.sipAddress)) return false
            if (hasPhoto() != other.hasPhoto()) return false
            if (!custEquals(photoUri, other.photoUri)) return false
            // Equal or both null passes; exactly one null fails; otherwise Bitmap.sameAs compares
            // dimensions, config and pixels.
            if (bitmapPhoto != other.bitmapPhoto) {
                if (bitmapPhoto == null || other.bitmapPhoto == null) return false
                bitmapPhoto?.run {
                    if (sameAs(other.bitmapPhoto).not()) return false
                }
            }
            //test phones
            if (!phoneNumberListEquals(phones, other.phones)) return false
            //test Softphones
            if (!phoneNumberListEquals(softphones, other.softphones)) return false
            //test Emails
            if (emails.size != other.emails.size) {
                return false
            }
            // Emails are compared in list order, by type, then label, then address.
            for (j in emails.indices) {
                val (firstAddress, firstType, firstLabel) = emails[j]
                val (secondAddress, secondType, secondLabel) = other.emails[j]
                if (firstType != secondType) {
                    return false
                }
                if (!custEquals(firstLabel, secondLabel)) {
                    return false
                }
                if (!custEquals(firstAddress, secondAddress)) {
                    return false
                }
            }
            // Plain equality here, so a null and an empty friend group are not equal, unlike the
            // string fields above.
            return (friendGroup == other.friendGroup)
        }
    }

    override fun hashCode(): Int {
        // Uses the same data as equals except bitmapPhoto, so equal contacts still hash alike.
        var result = custHash(firstName)
        result = 31 * result + custHash(lastName)
        result = 31 * result + custHash(prefixName)
        result = 31 * result + custHash(suffixName)
        result = 31 * result + custHash(company)
        result = 31 * result + custHash(extension)
        result = 31 * result + custHash(sipAddress)
        result = 31 * result + custHash(photoUri)
        result = 31 * result + hasPhoto().hashCode()
        for (number in phones) result = 31 * result + phoneHash(number)
        // Separator between the phone and softphone sections: phones [a] with no softphones hashes
        // as (h*31+ha)*31+7, while no phones and softphones [a] gives (h*31+7)*31+ha, so the two
        // usually differ.
        result = 31 * result + 7
        for (number in softphones) result = 31 * result + phoneHash(number)
        for ((address, type, label) in emails) {
            result = 31 * result + type.hashCode()
            result = 31 * result + custHash(label)
            result = 31 * result + custHash(address)
        }
        // A null friendGroup hashes to 0 through Kotlin's nullable hashCode.
        result = 31 * result + friendGroup.hashCode()
        return result
    }

    /**
     * Debug dump; emails and phone main types are not printed, and extensionWithDomain shows blank
     * when either part is missing.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("\nContact:")
        sb.append("\n DisplayName: ")
        sb.append(displayName)
        sb.append("\n PrefixName: ")
        sb.append(prefixName)
        sb.append("\n FirstName: ")
        sb.append(firstName)
        sb.append("\n LastName: ")
        sb.append(lastName)
        sb.append("\n SuffixName: ")
        sb.append(suffixName)
        sb.append("\n PhotoUri: ")
        sb.append(photoUri)
        sb.append("\n Company: ")
        sb.append(company)
        sb.append("\n ExtensionWithDomain: ")
        sb.append(extensionWithDomain)
        sb.append("\n SipAddress: ")
        sb.append(sipAddress)
        sb.append("\n Phones: ")
        for (number in phones) {
            sb.append("\n  Type: ")
            sb.append(number.subType)
            sb.append(", Number: ")
            sb.append(number.number)
        }
        sb.append("\n Softphones: ")
        for (number in softphones) {
            sb.append("\n  Type: ")
            sb.append(number.subType)
            sb.append(", Number: ")
            sb.append(number.number)
        }
        sb.append("\n Friend group: ").append(friendGroup)

        return sb.toString()
    }
}
